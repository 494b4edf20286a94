/*
 * Gathers what is known about the device, the app and the current session into an
 * EnvironmentAttributes for a given SDK version. The session comes from SessionManager and the
 * advertising id from CachedGaidProvider's cached value; everything else is read from the Android
 * platform. A failed read of the app version or the installer falls back to "" or UNKNOWN rather
 * than throwing.
 */
package com.garsavan.internal.service

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.garsavan.internal.backend.model.AppStoreType
import com.garsavan.internal.backend.model.EnvironmentAttributes
import java.util.Locale
import java.util.TimeZone

/** What the events and config requests tell about the device, the app and the session. */
internal class DeviceInfoProvider(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val gaidProvider: CachedGaidProvider,
    private val unitySdkVersion: String? = null,
) {
    /** The country of the SIM or network, else of the locale, in upper case; null if none is known. */
    fun getCountry(): String? {
        // `as?` gives null when the service is missing or of another type, so both SIM and network
        // entries become null and only the locale's country is left.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The list order is the priority: SIM "" and network "de" give "DE". A blank locale
        // country as well leaves nothing, so the result is null.
        return listOf(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() }?.uppercase(Locale.ROOT)
    }

    suspend fun refreshSession() {
        // The new session is stored and cached by SessionManager, so every later
        // getEnvironmentAttributes reports its id and start time.
        sessionManager.refreshSession()
    }

    suspend fun getEnvironmentAttributes(sdkVersion: String): EnvironmentAttributes {
        // Reuses the session held in memory or in storage, and starts one only when neither
        // exists.
        val session = sessionManager.currentSession()
        return EnvironmentAttributes(
            sessionId = session.id,
            sessionStartTime = session.startTime,
            appVersion = appVersion(),
            sdkVersion = sdkVersion,
            unitySdkVersion = unitySdkVersion,
            platform = "android",
            osVersion = Build.VERSION.RELEASE ?: "",
            deviceModel = Build.MODEL ?: "",
            deviceManufacturer = Build.MANUFACTURER ?: "",
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            countryCode = getCountry(),
            store = store(),
            gaid = gaidProvider.gaid,
        )
    }

    /**
     * Any failure, such as the package not being found, yields "" instead of an exception.
     */
    private fun appVersion(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * runCatching turns a throwing installer lookup into null, which falls to UNKNOWN like any
     * installer other than the two listed.
     */
    @Suppress("DEPRECATION")
    private fun store(): AppStoreType = when (runCatching { context.packageManager.getInstallerPackageName(context.packageName) }.getOrNull()) {
        "com.android.vending" -> AppStoreType.GOOGLE_PLAY
        "com.amazon.venezia" -> AppStoreType.AMAZON
        else -> AppStoreType.UNKNOWN
    }
}
