package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.internal.util.GarsavanLogger

/**
 * The consent the host gives: kept for the events of any mediation, and handed to AppLovin MAX,
 * where the events of MAX read it. Without the MAX SDK in the app only the SDK's own copy is set.
 */
class PrivacySettings {
    @Volatile private var hasUserConsent = false
    @Volatile private var doNotSell = false

    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        this.hasUserConsent = hasUserConsent
        runCatching { AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context) }
            .onFailure { GarsavanLogger.warn(TAG, "AppLovin consent not set: ${it.message}") }
    }

    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
        runCatching { AppLovinPrivacySettings.setDoNotSell(doNotSell, context) }
            .onFailure { GarsavanLogger.warn(TAG, "AppLovin do-not-sell not set: ${it.message}") }
    }

    internal fun snapshot() = ConsentSnapshot(hasUserConsent, doNotSell)

    private companion object {
        const val TAG = "PrivacySettings"
    }
}
