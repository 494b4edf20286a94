/*
 * Exposes AppLovin MAX privacy, consent, settings, CMP, ad-review and event calls behind the
 * GarsavanApplovinFunctions interface. Every method first checks that the configured mediation
 * type is MAX and throws IllegalArgumentException otherwise. It then either calls a static
 * AppLovin helper with the stored context or fetches the SDK from the provider lambda at call
 * time. Nothing is cached, so each call sees whatever the providers return at that moment. The CMP
 * calls also need an Activity. Several lookups are wrapped in runCatching, so a failure is logged
 * and becomes false, null or a callback message instead of propagating.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger

/**
 * The SDK and the Activity are supplied as lambdas and invoked per call, not stored.
 * activityProvider may return null, and reviewReporter may be absent, which makes the ad-review
 * listener call a no-op.
 */
internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val activityProvider: () -> Activity?,
    private val reviewReporter: AppLovinAdReviewReporter?
) : GarsavanApplovinFunctions {
    /**
     * Reads consent through the static AppLovinPrivacySettings helper with the stored context, so
     * no SDK instance is fetched here.
     */
    override fun hasUserConsent(): Boolean {
        // This guard, repeated at the top of every method, throws IllegalArgumentException
        // carrying the message below. Under any other mediation type no AppLovin call is ever
        // reached.
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call hasUserConsent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.hasUserConsent(context)
    }

    override fun isUserConsentSet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isUserConsentSet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.isUserConsentSet(context)
    }

    override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getConsentFlowUserGeography: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // The provider is invoked on each call rather than kept in a field, so this reads the
        // configuration of whatever SDK instance the provider yields now.
        val sdk = applovinSdkProvider()
        return sdk.configuration.consentFlowUserGeography
    }

    override fun setExtraParameter(key: String, value: String?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setExtraParameter: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        // The value is nullable and is handed to the SDK settings unchanged.
        sdk.settings.setExtraParameter(key, value)
    }

    override fun showMediationDebugger() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showMediationDebugger: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        sdk.showMediationDebugger()
    }

    override fun isTablet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isTablet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinSdkUtils.isTablet(context)
    }

    override fun setMuted(value: Boolean) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        sdk.settings.setMuted(value)
    }

    override fun isMuted(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        return sdk.settings.isMuted
    }

    override fun getAdaptiveBannerHeight(width: Double): Double {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getAdaptiveBannerHeight: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // width.toInt() truncates toward zero, so a width of 320.9 is passed as 320. The adaptive
        // height comes back as an Int and is widened to Double for the interface.
        return MaxAdFormat.BANNER.getAdaptiveSize(width.toInt(), context).height.toDouble()
    }

    override fun isSuccessfullyInitialized(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isSuccessfullyInitialized: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        // Reports the SDK's own initialization flag at the moment of the call; it is not tracked
        // locally.
        return sdk.isInitialized
    }

    override fun getCountryCode(): String {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getCountryCode: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        return sdk.configuration.countryCode
    }

    override fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getConsentDialogState: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val sdk = applovinSdkProvider()
        return sdk.configuration.consentDialogState
    }

    override fun showCmpForExistingUser() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUser: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Activity resolution order: the provider's current Activity first, then the stored
        // context if it is itself an Activity. If both fail, this throws IllegalArgumentException,
        // the same exception type as the mediation guard.
        val activity = (activityProvider() ?: context as? Activity)
            ?: throw IllegalArgumentException("showCmpForExistingUser requires an Activity. Set currentActivityProvider on DependencyContainer.")
        val sdk = applovinSdkProvider()
        // A null error means the flow completed successfully.
        sdk.cmpService.showCmpForExistingUser(activity) { error ->
            if (error != null) {
                // Failures are only logged. This variant gives the caller no way to learn the
                // outcome, unlike showCmpForExistingUserWithCallback.
                GarsavanLogger.error(TAG, "showCmpForExistingUser error: ${error.message}")
            }
        }
    }

    /**
     * Shows the CMP flow for an existing user with an explicit completion callback.
     *
     * [onComplete] receives `null` when the flow finishes without an error, or the
     * error message on failure, including when the call itself throws.
     */
    override fun showCmpForExistingUserWithCallback(onComplete: (String?) -> Unit) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUserWithCallback: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // This is resolved outside the runCatching below, so a missing Activity throws to the
        // caller and onComplete is never invoked.
        val activity = (activityProvider() ?: context as? Activity)
            ?: throw IllegalArgumentException(
                "showCmpForExistingUserWithCallback requires an Activity. Set currentActivityProvider on DependencyContainer."
            )
        // Covers both fetching the SDK and starting the flow. An exception thrown synchronously by
        // either is caught and routed to onComplete instead of escaping.
        runCatching {
            val sdk = applovinSdkProvider()
            sdk.cmpService.showCmpForExistingUser(activity) { error ->
                if (error != null) {
                    GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback error: ${error.message}")
                }
                // Success reaches onComplete as null. On failure it receives the SDK error's
                // message after that error is logged.
                onComplete(error?.message)
            }
        }.onFailure { t ->
            // Report synchronous failures through the same callback.
            GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback threw: ${t.message}", t)
            // The throwable's message is passed as the failure value. The caller therefore hears
            // about a thrown call and an asynchronous error through the same single callback.
            onComplete(t.message)
        }
    }

    /**
     * True when AppLovin MAX's CMP service reports a supported CMP.
     * Returns false if the lookup throws.
     */
    override fun hasSupportedCmp(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call hasSupportedCmp: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Fetching the SDK happens inside runCatching too, so a failing provider also yields
        // false. A false result can mean either no supported CMP or a failed lookup.
        return runCatching {
            val sdk = applovinSdkProvider()
            sdk.cmpService.hasSupportedCmp()
        }.onFailure { t ->
            GarsavanLogger.error(TAG, "hasSupportedCmp threw: ${t.message}", t)
        }.getOrDefault(false)
    }

    /**
     * TCF vendor consent lookup by numeric vendor id. Null if the lookup fails.
     */
    override fun getTcfVendorConsentStatus(vendorId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getTcfVendorConsentStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // A static privacy lookup by vendor id. If it throws, the exception is logged with its
        // stack trace and getOrNull turns the result into null.
        return runCatching { AppLovinPrivacySettings.getTcfVendorConsentStatus(vendorId) }
            .onFailure { t ->
                GarsavanLogger.error(TAG, "getTcfVendorConsentStatus threw: ${t.message}", t)
            }
            .getOrNull()
    }

    /**
     * "Additional consent" status by id. Null if the lookup fails.
     */
    override fun getAdditionalConsentStatus(vendorId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getAdditionalConsentStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Same pattern as the TCF vendor lookup, but against the additional-consent data. An
        // exception is logged and becomes null.
        return runCatching { AppLovinPrivacySettings.getAdditionalConsentStatus(vendorId) }
            .onFailure { t ->
                GarsavanLogger.error(TAG, "getAdditionalConsentStatus threw: ${t.message}", t)
            }
            .getOrNull()
    }

    /**
     * TCF purpose consent status by purpose id. Null if the lookup fails.
     */
    override fun getPurposeConsentStatus(purposeId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getPurposeConsentStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Purpose lookup with the same failure handling: a thrown exception is logged and
        // getOrNull returns null.
        return runCatching { AppLovinPrivacySettings.getPurposeConsentStatus(purposeId) }
            .onFailure { t ->
                GarsavanLogger.error(TAG, "getPurposeConsentStatus threw: ${t.message}", t)
            }
            .getOrNull()
    }

    /**
     * TCF "special feature" opt-in status by feature id. Null if the lookup fails.
     */
    override fun getSpecialFeatureOptInStatus(featureId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getSpecialFeatureOptInStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Special-feature opt-in lookup. As with the other consent getters, failure is logged and
        // reported as null.
        return runCatching { AppLovinPrivacySettings.getSpecialFeatureOptInStatus(featureId) }
            .onFailure { t ->
                GarsavanLogger.error(TAG, "getSpecialFeatureOptInStatus threw: ${t.message}", t)
            }
            .getOrNull()
    }

    /**
     * Register a listener that receives AppLovin MAX Ad Review creative-ID
     * payloads. The listener is handed to the [AppLovinAdReviewReporter], if one
     * was provided; otherwise the call has no effect.
     */
    override fun setAdReviewCreativeIdListener(listener: ((String, GarsavanAd) -> Unit)?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setAdReviewCreativeIdListener: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // With no reporter injected, the safe call skips this silently. A null listener is
        // forwarded to the reporter as-is.
        reviewReporter?.setListener(listener)
    }

    /**
     * Forward a custom AppLovin event through the MAX SDK. [eventName] must be
     * non-empty.
     */
    override fun trackEvent(eventName: String, properties: Map<String, String>?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call trackEvent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Checked after the mediation guard, so a non-MAX setup reports the mediation error first.
        // Only an empty name is rejected; a whitespace-only name passes isNotEmpty.
        require(eventName.isNotEmpty()) { "Cannot call trackEvent: event name is empty" }
        val sdk = applovinSdkProvider()
        // A null properties map is replaced by an empty map, so the event service always receives
        // a map.
        sdk.eventService.trackEvent(eventName, properties ?: emptyMap())
    }

    companion object {
        /**
         * Tag shared by every GarsavanLogger.error call in this class.
         */
        private const val TAG = "ApplovinFunctions"
    }
}
