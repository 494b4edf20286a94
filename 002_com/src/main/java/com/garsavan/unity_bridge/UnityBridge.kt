package com.garsavan.unity_bridge

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.UnsupportedEncodingException

/**
 * Public interface for the Garsavan Unity SDK.
 */
object UnityBridge {
    private const val TAG = "UnityBridge"

    /**
     * Re-read on every access, never cached, so each call uses whatever Activity Unity holds at
     * that moment.
     */
    private val activity: Activity get() = UnityPlayer.currentActivity
    /**
     * Lazy, so the Activity passed in is the one current at the first banner call, not at class
     * load. The false flag is what separates it from mrecManager.
     */
    private val bannerManager by lazy { UnityBanners(activity, false) }
    /**
     * Same as bannerManager but constructed with true. Banner and MREC ad views live in separate
     * managers, so the same adUnitId in each refers to different views.
     */
    private val mrecManager by lazy { UnityBanners(activity, true) }

    /**
     * Initializes the Garsavan SDK from Unity. Without mediation info the SDK runs analytics-only.
     */
    @JvmStatic
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun initializeWithUnitySdkVersion(
        initConfigJson: String,
        mediationInfoJson: String?,
        callback: GarsavanInitCallback,
        cmpFlowSettingsJson: String?,
        onCmpFlowComplete: GarsavanAdsShowCmpCallback?,
        unitySdkVersion: String?,
    ) {
        // CMP settings are parsed first and never throw: bad JSON is logged and becomes null, so
        // initialization goes on without a CMP flow.
        val cmpFlowSettings = parseCmpFlowSettings(cmpFlowSettingsJson)
        // Throws on empty input or a missing apiKey/appId. That happens before anything is
        // registered or initialized, so a bad config leaves no partial state.
        val initConfig = parseInitConfig(initConfigJson)
        // A null argument means analytics-only. A non-null but malformed argument, or an unknown
        // mediationType, throws here.
        val mediationInfo = mediationInfoJson?.let { parseMediationInfo(it) }
        // A blank version such as "" or "  " is treated as absent, so it is logged as "n/a" and
        // passed on as null.
        val sdkVersion = unitySdkVersion?.takeIf { it.isNotBlank() }
        GarsavanLogger.info(
            TAG,
            "initializeWithUnitySdkVersion: ${initConfig.appId}" +
                " (analytics-only: ${mediationInfo == null}, cmp=${cmpFlowSettings != null}, unity=${sdkVersion ?: "n/a"})"
        )
        // Registered as a lambda so the SDK reads the current Activity each time rather than the
        // one seen at init. It is set before initialize so it is already in place when
        // initialization runs.
        DependencyContainer.setCurrentActivityProvider { activity }
        // The application context is passed here while ad shows take the Activity. The Java-style
        // CMP callback is adapted to a Kotlin lambda only when one was supplied, otherwise null is
        // passed.
        GarsavanSdk.initialize(
            activity.applicationContext,
            initConfig,
            mediationInfo,
            callback,
            cmpFlowSettings,
            onCmpFlowComplete?.let { cb -> { errorMessage -> cb.onComplete(errorMessage) } },
            sdkVersion,
        )
    }

    /** Returns the version of the native Garsavan SDK that the Unity wrapper calls into. */
    @JvmStatic
    fun getNativeSdkVersion(): String = "2.5.2"

    // ====================================================================================
    // BANNER ADS API
    // ====================================================================================

    /**
     * Creates a banner ad with a predefined position.
     *
     * @param adUnitId The AppLovin MAX ad-unit id.
     * @param position Name of a predefined AdViewPosition.
     * @param callback Listener notified of ad view lifecycle events.
     */
    @JvmStatic
    @Synchronized
    fun createBannerWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback,
    ) {
        bannerManager.createAdView(adUnitId, UnityBanners.AdViewPosition.fromString(position), callback)
    }

    /**
     * Creates a banner ad at an arbitrary screen position.
     *
     * @param adUnitId The AppLovin MAX ad-unit id.
     * @param xCoordinate Horizontal coordinate.
     * @param yCoordinate Vertical coordinate.
     * @param callback Listener notified of ad view lifecycle events.
     */
    @JvmStatic
    @Synchronized
    fun createBannerWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback,
    ) {
        bannerManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
    }

    /** Reveals a banner that was hidden with [hideBanner]. */
    @JvmStatic
    @Synchronized
    fun showBanner(adUnitId: String) {
        bannerManager.show(adUnitId)
    }

    /** Hides a visible banner without destroying it; can be revealed again with [showBanner]. */
    @JvmStatic
    @Synchronized
    fun hideBanner(adUnitId: String) {
        bannerManager.hide(adUnitId)
    }

    /** Triggers a load for an existing banner. */
    @JvmStatic
    @Synchronized
    fun loadBanner(adUnitId: String) {
        bannerManager.load(adUnitId)
    }

    /** Starts the auto-refresh cycle for an existing banner. */
    @JvmStatic
    @Synchronized
    fun startBannerAutoRefresh(adUnitId: String) {
        bannerManager.startAutoRefresh(adUnitId)
    }

    /** Stops the auto-refresh cycle of a banner. */
    @JvmStatic
    @Synchronized
    fun stopBannerAutoRefresh(adUnitId: String) {
        bannerManager.stopAutoRefresh(adUnitId)
    }

    /** Destroys the banner. */
    @JvmStatic
    @Synchronized
    fun destroyBanner(adUnitId: String) {
        bannerManager.destroy(adUnitId)
    }

    /** Updates the banner width. */
    @JvmStatic
    @Synchronized
    fun setBannerWidth(adUnitId: String, widthDp: Float) {
        bannerManager.setWidth(adUnitId, widthDp)
    }

    /**
     * Returns the adaptive banner height for the given width.
     */
    @JvmStatic
    @Synchronized
    fun getAdaptiveBannerHeight(widthDp: Double): Double =
        bannerManager.getAdaptiveBannerHeight(widthDp)

    /**
     * Returns the banner's current layout as a JSON string.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun getBannerLayout(adUnitId: String): String = bannerManager.getAdViewLayout(adUnitId)

    /**
     * Sets the background color of the banner from a hex color string.
     */
    @JvmStatic
    @Synchronized
    fun setBannerBackgroundColor(adUnitId: String, hexColorCode: String) {
        bannerManager.setBackgroundColor(adUnitId, hexColorCode)
    }

    @JvmStatic
    @Synchronized
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        bannerManager.setPlacement(adUnitId, placement)
    }

    /** Repositions a banner to one of the predefined AdViewPosition values. */
    @JvmStatic
    @Synchronized
    fun updateBannerPosition(adUnitId: String, position: String) {
        bannerManager.updateAdPosition(adUnitId, position)
    }

    /** Repositions a banner to an absolute screen coordinate. */
    @JvmStatic
    @Synchronized
    fun updateBannerPositionCoordinates(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
    ) {
        bannerManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
    }

    /** Sets an extra parameter on a banner. */
    @JvmStatic
    @Synchronized
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) {
        bannerManager.setExtraParameterForKey(adUnitId, key, value)
    }

    /**
     * Sets a local extra parameter on a Garsavan banner ad view.
     *
     * @param value A [String] holding JSON is parsed into a JSON value; other values are passed through.
     */
    @JvmStatic
    @Synchronized
    fun setBannerLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // A JSON string is turned into a JSONObject or JSONArray, for example "{\"a\":1}". Blank
        // and "null" become null, other text is kept as it is, and non-strings pass through
        // unchanged.
        bannerManager.setLocalExtraParameterForKey(adUnitId, key, parseJsonIfString(value))
    }

    @JvmStatic
    @Synchronized
    fun setBannerCustomData(adUnitId: String, value: String?) {
        bannerManager.setCustomData(adUnitId, value)
    }

    // ====================================================================================
    // MREC ADS API
    // ====================================================================================

    /** Creates a MREC ad container with a predefined position. */
    @JvmStatic
    @Synchronized
    fun createMrecWithPosition(adUnitId: String, position: String, callback: GarsavanAdsAdViewCallback) {
        mrecManager.createAdView(adUnitId, UnityBanners.AdViewPosition.fromString(position), callback)
    }

    /** Creates a MREC ad container at an absolute screen position. */
    @JvmStatic
    @Synchronized
    fun createMrecWithCoords(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        mrecManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
    }

    /** Reveals a MREC that was hidden with [hideMrec]. */
    @JvmStatic
    @Synchronized
    fun showMrec(adUnitId: String) {
        mrecManager.show(adUnitId)
    }

    /** Hides a visible MREC without destroying it; can be revealed again with [showMrec]. */
    @JvmStatic
    @Synchronized
    fun hideMrec(adUnitId: String) {
        mrecManager.hide(adUnitId)
    }

    /** Triggers a load for an existing MREC. */
    @JvmStatic
    @Synchronized
    fun loadMrec(adUnitId: String) {
        mrecManager.load(adUnitId)
    }

    /** Starts the auto-refresh cycle for an existing MREC. */
    @JvmStatic
    @Synchronized
    fun startMrecAutoRefresh(adUnitId: String) {
        mrecManager.startAutoRefresh(adUnitId)
    }

    /** Stops the MREC auto-refresh cycle. */
    @JvmStatic
    @Synchronized
    fun stopMrecAutoRefresh(adUnitId: String) {
        mrecManager.stopAutoRefresh(adUnitId)
    }

    /** Destroys the MREC. */
    @JvmStatic
    @Synchronized
    fun destroyMrec(adUnitId: String) {
        mrecManager.destroy(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun setMrecPlacement(adUnitId: String, placement: String?) { mrecManager.setPlacement(adUnitId, placement) }

    /**
     * Returns the ad view's current layout as a JSON string.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun getMrecLayout(adUnitId: String): String = mrecManager.getAdViewLayout(adUnitId)

    /** Repositions a MREC to one of the predefined AdViewPosition values. */
    @JvmStatic
    @Synchronized
    fun updateMrecPosition(adUnitId: String, position: String) { mrecManager.updateAdPosition(adUnitId, position) }

    /** Repositions a MREC to an absolute screen coordinate. */
    @JvmStatic
    @Synchronized
    fun updateMrecPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        mrecManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
    }

    /** Sets an extra parameter on a MREC. */
    @JvmStatic
    @Synchronized
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) {
        mrecManager.setExtraParameterForKey(adUnitId, key, value)
    }

    /** Sets a local extra parameter on a Garsavan MREC ad view. See [setBannerLocalExtraParameter] for input types. */
    @JvmStatic
    @Synchronized
    fun setMrecLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        mrecManager.setLocalExtraParameterForKey(adUnitId, key, parseJsonIfString(value))
    }

    @JvmStatic
    @Synchronized
    fun setMrecCustomData(adUnitId: String, value: String?) {
        mrecManager.setCustomData(adUnitId, value)
    }

    // ====================================================================================
    // ANALYTICS API
    // ====================================================================================

    /**
     * Logs an in-app purchase event.
     *
     * @param referenceId Optional reference id of the purchase.
     * @param customPayloadJson Optional custom payload as a JSON object string.
     */
    @JvmStatic
    @Synchronized
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    ) {
        GarsavanSdk.analytics.logPurchaseEvent(
            productId, currencyCode, totalAmount, status, errorCode, referenceId, customPayloadJson
        )
    }

    /**
     * Logs a session start event.
     *
     * @param customPayloadJson Optional custom payload as a JSON object string.
     */
    @JvmStatic
    @Synchronized
    fun logSessionStartEvent(customPayloadJson: String?) {
        GarsavanSdk.analytics.logSessionStartEvent(customPayloadJson)
    }

    /**
     * Logs an install event.
     *
     * @param customPayloadJson Optional custom payload as a JSON object string.
     */
    @JvmStatic
    @Synchronized
    fun logInstallEvent(customPayloadJson: String?) {
        GarsavanSdk.analytics.logInstallEvent(customPayloadJson)
    }

    /**
     * Selects how the SDK should deliver revenue callbacks. [mode] must be the name of a
     * [CallbackDelivery] entry; unknown names are logged and ignored.
     */
    @JvmStatic
    fun setRevenueCallbackDelivery(mode: String) {
        // Matches the enum name exactly and case-sensitively; a near miss is only warned about and
        // leaves the current mode unchanged.
        val delivery = CallbackDelivery.entries.firstOrNull { it.name == mode }
        if (delivery == null) {
            GarsavanLogger.warn(TAG, "Unknown revenue callback delivery mode: $mode")
            return
        }
        GarsavanAds.setRevenueCallbackDelivery(delivery)
    }

    /**
     * Logs an ad impression event for an external mediator.
     */
    @JvmStatic
    @Synchronized
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    ) {
        GarsavanSdk.analytics.logImpressionEvent(value, type, mediator, source, placement, customPayloadJson)
    }

    /**
     * Logs a custom event.
     *
     * @param customPayloadJson Optional custom payload as a JSON object string.
     */
    @JvmStatic
    @Synchronized
    fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        GarsavanSdk.analytics.logCustomEvent(eventType, customPayloadJson)
    }

    /** Forwards an event to the AppLovin MAX functions. */
    @JvmStatic
    @Synchronized
    fun trackEvent(eventName: String, parametersJson: String?) {
        // If parameter parsing fails, the event is still tracked with a null map. Any exception
        // from tracking is logged and swallowed, so Unity never sees it.
        runCatching { GarsavanSdk.ads.max.trackEvent(eventName, parseStringMap(parametersJson)) }
            .onFailure { GarsavanLogger.error(TAG, "trackEvent failed: ${it.message}", it) }
    }

    /** Logs a full user state update event (replace).
     *
     * @param userStateAttributesJson Complete user state attributes payload as a JSON object string.
     */
    @JvmStatic
    @Synchronized
    fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.analytics.logFullStateUpdateEvent(userStateAttributesJson)
    }

    /** Logs a partial user state update event (upsert).
     * @param userStateAttributesJson Partial user state attributes payload as a JSON object string.
     * */
    @JvmStatic
    @Synchronized
    fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.analytics.logPartialStateUpdateEvent(userStateAttributesJson)
    }

    // ====================================================================================
    // INTERSTITIAL ADS API
    // ====================================================================================

    /** Shows an interstitial ad with the specified ad unit ID, placement, custom data, and callback.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the interstitial ad.
     * @param placementId Optional placement ID to specify a placement for the ad.
     * @param customData Optional custom data to pass along with the ad.
     * @param callback Callback to handle ad show events.
     */
    @JvmStatic
    fun showInterstitial(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        // Not @Synchronized, so showing does not wait behind other bridge calls holding the object
        // lock. It uses the Activity current at call time.
        GarsavanSdk.ads.showInterstitial(activity, adUnitId, placementId, customData, callback)
    }

    /** Shows a rewarded ad with the specified ad unit ID, placement, custom data, and callback.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the rewarded ad.
     * @param placementId Optional placement ID to specify a placement for the ad.
     * @param customData Optional custom data to pass along with the ad.
     * @param callback Callback to handle ad show events.
     */
    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        GarsavanSdk.ads.showRewarded(activity, adUnitId, placementId, customData, callback)
    }

    /** Loads an interstitial ad with the specified ad unit ID and callback.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the interstitial ad.
     * @param callback Callback to handle ad load events such as success or failure.
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        GarsavanSdk.ads.loadInterstitial(adUnitId, callback)
    }

    /** Loads an interstitial ad with the specified ad unit ID and callback.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the interstitial ad.
     * @param overrideBidFloor Bid floor to override the default; negative values keep the default.
     * @param callback Callback to handle ad load events such as success or failure.
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(adUnitId: String, overrideBidFloor: Double, callback: GarsavanAdsLoadCallback) {
        // Zero counts as an override. Negative values and NaN fail the >= 0 test and send a null
        // config, which keeps the default floor.
        val config = if (overrideBidFloor >= 0) {
            GarsavanAdConfig.Builder().setOverrideBidFloor(overrideBidFloor).build()
        } else null
        GarsavanSdk.ads.loadInterstitial(adUnitId, config, callback)
    }

    /** Loads a rewarded ad with the specified ad unit ID and callback.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the rewarded ad.
     * @param callback Callback to handle ad load events such as success or failure.
     */
    @JvmStatic
    @Synchronized
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        GarsavanSdk.ads.loadRewarded(adUnitId, callback)
    }

    /** Loads a rewarded ad with the specified ad unit ID, bid floor, and callback.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the rewarded ad.
     * @param overrideBidFloor Bid floor to override the default; negative values keep the default.
     * @param callback Callback to handle ad load events such as success or failure.
     */
    @JvmStatic
    @Synchronized
    fun loadRewarded(adUnitId: String, overrideBidFloor: Double, callback: GarsavanAdsLoadCallback) {
        // Same rule as loadInterstitial: zero overrides, while negative values and NaN keep the
        // default floor.
        val config = if (overrideBidFloor >= 0) {
            GarsavanAdConfig.Builder().setOverrideBidFloor(overrideBidFloor).build()
        } else null
        GarsavanSdk.ads.loadRewarded(adUnitId, config, callback)
    }

    /** Checks if an interstitial ad is ready to be shown.
     *
     * @param adUnitId The AppLovin MAX ad-unit id for the interstitial ad.
     * @return True if the interstitial ad is ready, false otherwise.
     */
    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean = GarsavanSdk.ads.isInterstitialReady(adUnitId)

    /**
     * Returns null, meaning analytics-only, for empty input or when mediationType or key is
     * absent. Malformed JSON or a non-object root throws.
     */
    private fun parseMediationInfo(json: String): GarsavanMediationInfo? {
        if (json.isEmpty()) return null
        val root = Json.parseToJsonElement(json).jsonObject
        val typeName = root["mediationType"]?.jsonPrimitive?.content ?: return null
        // valueOf is exact and case-sensitive, and an unknown name throws IllegalArgumentException
        // instead of falling back to analytics-only.
        val type = GarsavanMediationInfo.GarsavanMediationType.valueOf(typeName)
        // content on a JSON null yields the text "null", so {"key": null} produces the key "null"
        // rather than returning null.
        val key = root["key"]?.jsonPrimitive?.content ?: return null
        // Every extraInformation value must be a primitive; a nested object or array makes
        // jsonPrimitive throw. Numbers and booleans become their text, so 3 becomes "3".
        val extra = root["extraInformation"]?.jsonObject
            ?.entries?.associate { it.key to it.value.jsonPrimitive.content }
            ?: emptyMap()
        return GarsavanMediationInfo(type, key, extra)
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean = GarsavanSdk.ads.isRewardedReady(adUnitId)

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        GarsavanLogger.setEnableLogs(enabled)
    }

    // ====================================================================================
    // PRIVACY SETTINGS API
    // ====================================================================================

    @JvmStatic fun setHasUserConsent(isConsent: Boolean) = GarsavanAds.privacySettings.setHasUserConsent(isConsent, activity)

    @JvmStatic fun setDoNotSell(isDoNotSell: Boolean) = GarsavanAds.privacySettings.setDoNotSell(isDoNotSell, activity)

    // ====================================================================================
    // EXTRA PARAMETERS API
    // ====================================================================================

    // EXTRA PARAMETERS API - Interstitial/Rewarded
    @JvmStatic
    @Synchronized
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        GarsavanSdk.ads.setInterstitialExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // Unlike the banner and MREC variants, the value is forwarded as-is, with no JSON parsing.
        GarsavanSdk.ads.setInterstitialLocalExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        GarsavanSdk.ads.setRewardedAdExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // Forwarded as-is, with no JSON parsing, the same as the interstitial variant.
        GarsavanSdk.ads.setRewardedAdLocalExtraParameter(adUnitId, key, value)
    }

    // EXTRA PARAMETERS API - Service level
    @JvmStatic
    @Synchronized
    fun setExtraParameter(key: String, value: String?) {
        GarsavanSdk.ads.max.setExtraParameter(key, value)
    }

    // ====================================================================================
    // CMP API
    // ====================================================================================
    @JvmStatic
    @Synchronized
    fun showCmpForExistingUser() {
        GarsavanSdk.ads.max.showCmpForExistingUser()
    }

    @JvmStatic
    @Synchronized
    fun showCmpForExistingUserWithCallback(callback: GarsavanAdsShowCmpCallback) {
        // Adapts the Unity callback interface to the Kotlin lambda the SDK expects.
        GarsavanSdk.ads.max.showCmpForExistingUserWithCallback { errorMessage -> callback.onComplete(errorMessage) }
    }

    @JvmStatic
    @Synchronized
    fun hasSupportedCmp(): Boolean = GarsavanSdk.ads.max.hasSupportedCmp()

    /**
     * Reads a TCF vendor consent status.
     *
     * @return 1 when true, 0 when false, -1 when the underlying `Boolean?` is null.
     */
    @JvmStatic
    @Synchronized
    fun getTcfVendorConsentStatus(vendorId: Int): Int = boolToTriState(GarsavanSdk.ads.max.getTcfVendorConsentStatus(vendorId))

    /** Same triState return as [getTcfVendorConsentStatus] for additional consent (ATP). */
    @JvmStatic
    @Synchronized
    fun getAdditionalConsentStatus(atpId: Int): Int = boolToTriState(GarsavanSdk.ads.max.getAdditionalConsentStatus(atpId))

    /** Same triState return as [getTcfVendorConsentStatus] for a purpose. */
    @JvmStatic
    @Synchronized
    fun getPurposeConsentStatus(purposeId: Int): Int = boolToTriState(GarsavanSdk.ads.max.getPurposeConsentStatus(purposeId))

    /** Same triState return as [getTcfVendorConsentStatus] for a special feature. */
    @JvmStatic
    @Synchronized
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Int = boolToTriState(GarsavanSdk.ads.max.getSpecialFeatureOptInStatus(specialFeatureId))

    // ====================================================================================
    // AD REVIEW API
    // ====================================================================================

    /**
     * Installs a listener notified with the creative id of an ad.
     * Pass null to uninstall.
     */
    @JvmStatic
    @Synchronized
    fun setAdReviewCreativeIdListener(listener: UnityAdReviewListener?) {
        // Null is passed straight through to uninstall. Otherwise the Unity listener is wrapped in
        // a Kotlin lambda, so the SDK never holds the Unity interface itself.
        if (listener == null) {
            GarsavanSdk.ads.max.setAdReviewCreativeIdListener(null)
        } else {
            GarsavanSdk.ads.max.setAdReviewCreativeIdListener { creativeId, ad ->
                listener.onCreativeIdGenerated(creativeId, ad)
            }
        }
    }

    /**
     * Unity receives a plain int. For example, a consent status of null maps to -1, so callers
     * must handle three values.
     */
    private fun boolToTriState(value: Boolean?): Int = when (value) {
        true -> 1
        false -> 0
        null -> -1
    }

    // ====================================================================================
    // MEDIATION DEBUGGER API
    // ====================================================================================
    @JvmStatic
    @Synchronized
    fun showMediationDebugger() {
        GarsavanSdk.ads.max.showMediationDebugger()
    }

    @JvmStatic
    @Synchronized
    fun isTablet(): Boolean {
        return GarsavanSdk.ads.max.isTablet()
    }

    // ====================================================================================
    // MUTING API
    // ====================================================================================
    @JvmStatic
    @Synchronized
    fun setMuted(value: Boolean) {
        GarsavanSdk.ads.max.setMuted(value)
    }

    @JvmStatic
    @Synchronized
    fun isMuted(): Boolean {
        return GarsavanSdk.ads.max.isMuted()
    }

    // ====================================================================================
    // INITIALIZATION API
    // ====================================================================================
    @JvmStatic
    @Synchronized
    fun isSuccessfullyInitialized(): Boolean {
        return GarsavanSdk.ads.max.isSuccessfullyInitialized()
    }

    // ====================================================================================
    // CONFIGURATION API
    // ====================================================================================
    @JvmStatic
    @Synchronized
    fun getCountryCode(): String {
        return GarsavanSdk.ads.max.getCountryCode()
    }

    @JvmStatic
    @Synchronized
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        return GarsavanSdk.ads.max.getConsentDialogState()
    }

    /**
     * Null or empty input means no CMP flow. Any parse error is logged and yields null instead of
     * failing initialization.
     */
    private fun parseCmpFlowSettings(json: String?): GarsavanCmpFlowSettings? {
        if (json.isNullOrEmpty()) return null
        return runCatching {
            val root = Json.parseToJsonElement(json).jsonObject
            // Uppercased before valueOf, so "gdpr" and "GDPR" both match. An unknown geography
            // becomes null on its own and does not discard the other settings.
            val geographyName = root["debugUserGeography"]?.jsonPrimitive?.content?.uppercase()
            val geography = geographyName?.let {
                runCatching { AppLovinSdkConfiguration.ConsentFlowUserGeography.valueOf(it) }.getOrNull()
            }
            // Booleans use strict parsing, so only true/false or "true"/"false" count. "True" or 1
            // fall back to false. A JSON null URI becomes the text "null".
            GarsavanCmpFlowSettings(
                enabled = root["enabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
                showTermsAndPrivacyPolicyAlertInGdpr =
                    root["showTermsAndPrivacyPolicyAlertInGdpr"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
                privacyPolicyUri = root["privacyPolicyUri"]?.jsonPrimitive?.content,
                termsOfServiceUri = root["termsOfServiceUri"]?.jsonPrimitive?.content,
                debugUserGeography = geography,
            )
        }.onFailure {
            GarsavanLogger.error(TAG, "Failed to parse cmpFlowSettings JSON: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Null or blank input gives null rather than an empty map.
     */
    private fun parseStringMap(json: String?): Map<String, String>? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            // JSON nulls are dropped, primitives keep their text, and objects or arrays keep their
            // JSON text. For example, {"a":1,"b":null,"c":[1]} becomes {a=1, c=[1]}.
            Json.parseToJsonElement(json).jsonObject.entries.mapNotNull { (key, element) ->
                when (element) {
                    is JsonNull -> null
                    is JsonPrimitive -> key to element.content
                    else -> key to element.toString()
                }
            }.toMap()
        }.onFailure {
            GarsavanLogger.error(TAG, "Failed to parse trackEvent parameters JSON: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Internal rather than private so tests can call it directly.
     */
    @VisibleForTesting
    internal fun parseInitConfig(json: String): GarsavanInitConfig {
        // Empty input fails with IllegalArgumentException, while missing apiKey or appId fail with
        // IllegalStateException.
        require(json.isNotEmpty()) { "initConfigJson cannot be empty" }
        val root = Json.parseToJsonElement(json).jsonObject
        // content, not contentOrNull, so {"apiKey": null} passes with the text "null" instead of
        // failing.
        val apiKey = root["apiKey"]?.jsonPrimitive?.content
            ?: error("apiKey is required in initConfigJson")
        val appId = root["appId"]?.jsonPrimitive?.content
            ?: error("appId is required in initConfigJson")
        // contentOrNull, so an explicit JSON null and an absent userId both give null.
        val userId = root["userId"]?.jsonPrimitive?.contentOrNull
        // Only non-blank primitive values are kept, and an empty result becomes null. For example,
        // {"a":"x","b":"","c":null,"d":{}} gives {a=x}, and {"b":""} gives null.
        val parameters = (root["parameters"] as? JsonObject)
            ?.mapNotNull { (key, value) ->
                val raw = (value as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                key to raw
            }
            ?.toMap()
            ?.takeIf { it.isNotEmpty() }
        return GarsavanInitConfig(apiKey, appId, userId, parameters)
    }

    /**
     * Non-strings pass through unchanged. Strings are trimmed and then parsed by JSONTokener.
     */
    private fun parseJsonIfString(raw: Any?): Any? {
        if (raw !is String) return raw
        val trimmed = raw.trim()
        // A blank string becomes null rather than an empty value.
        if (trimmed.isEmpty()) return null
        return try {
            // "42" gives a number, "true" a Boolean, and bare text like abc comes back as the
            // string "abc". Only objects, arrays and scalars reach the caller.
            val tokener = JSONTokener(trimmed)
            val parsed = tokener.nextValue()
            // Plain text that the tokener stops inside, such as a URL at its first colon, is kept
            // whole, as the interstitial and rewarded variants keep it.
            if (tokener.more()) return trimmed
            when (parsed) {
                // A literal "null" maps to Kotlin null, so the parameter is cleared and
                // JSONObject.NULL is never set.
                JSONObject.NULL -> null
                is JSONObject, is JSONArray -> parsed
                else -> parsed
            }
        } catch (e: JSONException) {
            // Text that is not JSON, such as "{a" or a path starting with a slash, is kept whole
            // too.
            trimmed
        }
    }

    /** Mediation-specific APIs (namespace). */
    object Mediation {
        /**
         * Read once on first access; the same object is returned for the rest of the process even
         * if GarsavanSdk.ads.max later changes.
         */
        @JvmStatic
        val Max: GarsavanApplovinFunctions by lazy {
            GarsavanSdk.ads.max
        }
    }
}
