/*
 * The nxlogs of the resource download, delivered through NXDDeliveryManager: a failure, a
 * completion, and a local notification posted.
 */
package com.callalin.platform.ui.obd.log

import android.content.Context
import com.callalin.datasdk.delivery.NXDDeliveryManager
import com.callalin.datasdk.log.NXPLog
import com.callalin.platform.ui.obd.NUIObd

/**
 * Every log these methods send holds "type" and "application_id" first, then the fields the method
 * adds, in the order it passes them, because linkedMapOf keeps insertion order.
 */
internal object NUIObdNXLog {
    fun sendDownloadFailureLog(errorCode: Int, downloadedBytes: Long) =
        send("obd_download_failure", "error_code" to errorCode, "downloaded_bytes" to downloadedBytes)

    /**
     * Unlike the failure log, this one also records whether the app was in the foreground and the
     * package name read from the given context.
     */
    fun sendDownloadCompleteLog(context: Context, errorCode: Int, downloadedBytes: Long, isForeground: Boolean) =
        send("obd_download_complete", "error_code" to errorCode, "downloaded_bytes" to downloadedBytes,
            "is_foreground" to isForeground, "package_name" to context.packageName)

    fun sendLocalPushLog(title: String, message: String) =
        send("obd_local_push", "title" to title, "message" to message)

    /**
     * The log is stamped with the time send is called. The remaining arguments are fixed and the
     * same for every log.
     */
    private fun send(type: String, vararg fields: Pair<String, Any?>) = NXDDeliveryManager.deliveryNXLog(
        System.currentTimeMillis(),
        NXPLog(linkedMapOf("type" to type, "application_id" to NUIObd.applicationId, *fields)),
        false, 0, null
    )
}
