/*
 * Declares the ad calls the SDK offers to the host. These are a MAX-only function set, a start
 * that returns a coroutine Job, and banner and MREC view factories. Interstitial and rewarded ads
 * each get a parallel group of calls keyed by ad unit id. Each group loads with a load callback,
 * shows with an activity, optional placement and custom data and a show callback, reports
 * readiness, and takes server-side or local extra parameters.
 */
package com.garsavan.ads

import android.app.Activity
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import kotlinx.coroutines.Job

/** The ads of the SDK: banner and MREC views, interstitial and rewarded loads and shows, and MAX's own functions. */
interface GarsavanAdsInternal {
    val max: GarsavanApplovinFunctions

    /**
     * Returns the Job of the start, so a caller can join or cancel it before loading.
     */
    fun init(maxSdk: Any?, userId: String): Job

    fun createBannerAdView(adUnitId: String): GarsavanAdView
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isInterstitialReady(adUnitId: String): Boolean
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isRewardedReady(adUnitId: String): Boolean
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)
}
