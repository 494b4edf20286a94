/*
 * Facts about the device the SDK runs on.
 */
package com.callalin.core_ktx.core.android

import android.content.Context
import android.net.ConnectivityManager
import com.callalin.core_ktx.localization.NXPLocale
import java.util.Locale

object NXPDevice {
    /** Whether the device has a connected network (the manifest needs ACCESS_NETWORK_STATE). */
    @Suppress("DEPRECATION")
    fun isAvailableNetwork(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    /** The device's locale among the SDK's, English (US) for any other. */
    fun getLocale(): NXPLocale.LOCALE =
        NXPLocale.LOCALE.entries.find { it.localeCode == Locale.getDefault().toString() } ?: NXPLocale.LOCALE.EN_US

    /**
     * The app set ID comes from Google Play services' app set API, which this program does not
     * include, so there is none.
     */
    fun getAppSetId(): String? = null
}
