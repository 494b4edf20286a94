/*
 * Gathers the common fields attached to log records: identifiers and locale from the shared common
 * preferences, service and store settings from the application config, and the current session's
 * user. Every value except the user agent is read again on each access, so later changes show up.
 * A missing preference store or key yields an empty string.
 */
package com.callalin.core_ktx.core.log

import android.content.SharedPreferences
import com.callalin.core.android.NXPApplicationConfigInterface
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.session.NXToySessionManager

internal object NXPLogBaseData {
    private val commonPreference: SharedPreferences? by lazy {
        NXToyCommonPreferenceController.getInstance().preference
    }

    @JvmStatic
    val userAgent: String by lazy {
        commonPreference?.getString("userAgent", "") ?: ""
    }
    @JvmStatic
    val uuid: String
        get() = commonPreference?.getString("uuid", "") ?: ""
    @JvmStatic
    val uuid2: String
        get() = commonPreference?.getString("uuid2", "") ?: ""
    @JvmStatic
    val serviceId: String
        get() = NXPApplicationConfigManager.getInstance().serviceId
    @JvmStatic
    val userId: String
        get() = NXToySessionManager.getInstance().validSession?.userId ?: "0"
    @JvmStatic
    val plexIndexPatternKey: String
        get() {
            // The environment prefix is joined to a fixed suffix. For example, QA gives
            // "test-toy.sdk.aos" and any unlisted environment gives "toy.sdk.aos".
            return NXPApplicationConfigManager.getInstance().serverEnvironment.let { env ->
                when (env) {
                    NXPApplicationConfigInterface.ServerEnvironment.Pre -> "pre-"
                    NXPApplicationConfigInterface.ServerEnvironment.QA -> "test-"
                    NXPApplicationConfigInterface.ServerEnvironment.Alpha -> "dev-"
                    else -> ""
                }
            } + "toy.sdk.aos"
        }
    @JvmStatic
    val os: String
        get() = NXToyCommonPreferenceController.getInstance().os ?: ""
    @JvmStatic
    val oe: String
        get() = NXToyCommonPreferenceController.getInstance().oe ?: ""
    @JvmStatic
    val locale: String
        get() = commonPreference?.getString("locale", "") ?: ""
    @JvmStatic
    val mk: String
        get() = NXPApplicationConfigManager.getInstance().storeType
}
