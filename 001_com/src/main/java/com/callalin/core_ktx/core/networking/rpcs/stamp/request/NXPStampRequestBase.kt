/*
 * Shared base for stamp requests. Every subclass sends the same header set, built from its ticket,
 * the device and stored preferences, to the Store server URL taken from the application config.
 */
package com.callalin.core_ktx.core.networking.rpcs.stamp.request

import com.callalin.core.android.NXPApplicationConfigInterface
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.core.android.NXPDevice
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.utils.NXPDateUtil

sealed class NXPStampRequestBase(val ticket: String) : NXPRequest {

    companion object {
        private const val SDK_VERSION = "1.6.33"
    }

    /**
     * Built once at construction, so later preference changes do not reach an existing request. A
     * null oe or app-set ID is sent as an empty string.
     */
    override val headers: Map<String, Any> = run {
        val commonPref = NXToyCommonPreferenceController.getInstance()
        mutableMapOf<String, Any>(
            "x-toy-ticket" to ticket,
            "timezone" to NXPDateUtil.getCurrentTimeZoneOffset(),
            "sdkUUID" to commonPref.uuid,
            "sdkUUID2" to commonPref.uuid2,
            "sdkVer" to SDK_VERSION,
            "os" to commonPref.os,
            "oe" to (commonPref.oe ?: ""),
            "appVersionNumber" to commonPref.appVersionCode,
            "adid" to commonPref.advertisingId,
            "idfv" to (NXPDevice.getAppSetId() ?: "")
        )
    }

    /**
     * Resolved once per request instance when it is constructed.
     */
    override val baseUrl: String = NXPApplicationConfigManager.getInstance()
        .getServerURL(NXPApplicationConfigInterface.ServerType.Store)
}
