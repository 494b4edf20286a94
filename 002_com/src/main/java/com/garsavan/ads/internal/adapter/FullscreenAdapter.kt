package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.MutableSharedFlow

/** Loads, picks and shows the interstitial and rewarded ads: trial users from the strategy, holdout users their own unit. */
internal interface FullscreenAdapter {
    fun configureMediationSettings(mediationSettings: MediationSettings, registeredAdUnits: AdUnitsRegistered)

    fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean

    fun show(adFormatType: GarsavanAdFormatType, activity: Activity, adUnitId: String?, placement: String?, customData: String?): ShowSession

    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    suspend fun loadTrial(
        adType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ): Result<FullscreenAd>

    suspend fun loadHoldout(
        adType: GarsavanAdFormatType,
        holdoutAdUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
    ): Result<FullscreenAd>

    fun notifyShown(adFormatType: GarsavanAdFormatType)

    companion object {
        val noAdAvailableException: Throwable = IllegalStateException("No ad available")

        /** True while a fullscreen ad is on screen. */
        val isAdShowingFlow = MutableSharedFlow<Boolean>(replay = 1)
    }
}

/** Keeps ads loaded in the background for each format and hands out the loaded one. */
internal interface LoadingStrategy {
    suspend fun awaitLoadedAd(type: GarsavanAdFormatType): FullscreenAd

    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (adUnitId: String, adFormatType: String, bidFloorForCooldown: String?, fallbackAdUnitId: String) -> Unit,
        trackCooldownSkip: (adUnitId: String, adFormatType: String, requestId: String) -> Unit,
    )

    fun onAdShown(adFormatType: GarsavanAdFormatType)
}

/** Starts the mediation SDK and tells its state and the country it serves. */
internal interface MediationInitializer {
    val initializationState: kotlinx.coroutines.flow.StateFlow<Boolean>
    val countryCode: String

    suspend fun initializeSdk(sdkKey: String, userId: String?): Result<Unit>

    /** A country reported with an ad; only a mediation that learns its country that way keeps it. */
    fun updateCountryCode(countryCode: String) {}
}
