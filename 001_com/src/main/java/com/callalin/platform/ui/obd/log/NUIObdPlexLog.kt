/*
 * What the on-demand resources' result logs name: the function a result is for, and an error.
 */
package com.callalin.platform.ui.obd.log

import org.json.JSONObject

object NUIObdPlexLog {
    enum class PlexLogFunction { CheckResourceVersion, DownloadResource }

    class Error(val code: Int, val message: String) {
        fun toJsonObject(): JSONObject = JSONObject().put("code", code).put("message", message)
    }
}
