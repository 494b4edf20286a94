/*
 * Declares the AppLovin MAX calls the SDK passes through to the host. They cover consent and CMP
 * state and TCF, additional consent, purpose and special feature lookups by numeric id. They also
 * cover SDK settings such as mute and extra parameters, the mediation debugger, tablet and
 * adaptive banner sizing, init state and country, an ad review creative id listener and event
 * tracking.
 */
package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.ads.GarsavanAd

/** AppLovin MAX's own functions: consent, CMP, settings and tools. Only for the MAX mediation. */
interface GarsavanApplovinFunctions {
    fun hasUserConsent(): Boolean
    fun isUserConsentSet(): Boolean
    fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState
    fun showCmpForExistingUser()
    fun showCmpForExistingUserWithCallback(onComplete: (String?) -> Unit)
    fun hasSupportedCmp(): Boolean
    fun getTcfVendorConsentStatus(vendorId: Int): Boolean?
    fun getAdditionalConsentStatus(vendorId: Int): Boolean?
    fun getPurposeConsentStatus(purposeId: Int): Boolean?
    fun getSpecialFeatureOptInStatus(featureId: Int): Boolean?
    fun setExtraParameter(key: String, value: String?)
    fun showMediationDebugger()
    fun isTablet(): Boolean
    fun setMuted(value: Boolean)
    fun isMuted(): Boolean
    fun getAdaptiveBannerHeight(width: Double): Double
    fun isSuccessfullyInitialized(): Boolean
    fun getCountryCode(): String
    fun setAdReviewCreativeIdListener(listener: ((String, GarsavanAd) -> Unit)?)
    fun trackEvent(eventName: String, properties: Map<String, String>?)
}
