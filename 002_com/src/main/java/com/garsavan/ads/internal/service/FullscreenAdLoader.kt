/*
 * Turns one format's adapter load results into host-facing load events and fires a bid-response
 * analytics event for each. The event is launched in the given scope, so the caller isn't held up.
 * Trial loads use the config's current request id and give the adapter two tracking callbacks.
 * Holdout loads wrap the given id and floor in a fresh AdUnit. A success carries the ad, and a
 * failure becomes NoFill with a format-prefixed message.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.repository.logBidRequestSkippedDueToCooldown
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The loads of one fullscreen format: a trial load takes what the loading strategy has ready, a
 * holdout load loads the host's own ad unit. Each outcome is logged as a bid response.
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val adapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val getMediationCountryCode: () -> String,
    private val mediationName: String,
    private val configRepository: ConfigRepository,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
) {
    /**
     * Arguments are evaluated left to right, so the request id is read before the load runs. It
     * reaches the event only when no ad comes back; a null host id is passed on to the adapter as
     * is.
     */
    suspend fun loadTrial(adUnitId: String?): LoadEvent =
        outcome(adUnitId, configRepository.requestId, adapter.loadTrial(adFormatType, adUnitId, ::trackSequentialCall, ::trackCooldownSkip))

    /**
     * Only the unit id and floor are set on the AdUnit; its other fields keep their defaults.
     */
    suspend fun loadHoldout(adUnitId: String, requestId: String, overrideBidFloor: Double? = null): LoadEvent =
        outcome(adUnitId, requestId, adapter.loadHoldout(adFormatType, AdUnit(adUnitId, overrideBidFloor = overrideBidFloor), requestId, ::trackSequentialCall))

    fun notifyShown() = adapter.notifyShown(adFormatType)

    /**
     * Holdout state, init outcome and mediation country are read before launching, so the event
     * records them as they were when the load returned.
     */
    private fun outcome(adUnitId: String?, requestId: String, result: Result<FullscreenAd>): LoadEvent {
        val ad = result.getOrNull()
        val errorMessage = result.exceptionOrNull()?.let { "$adFormatType load failed: ${it.message}" }
        val isHoldout = configRepository.isHoldout
        val initOutcome = configRepository.initOutcome
        val countryCode = getMediationCountryCode()
        scope.launch {
            // The ad's own ids win over the passed ones. Without an ad, the passed request id and
            // unit id are used, the format name fills the source format, and consent is read
            // fresh.
            logBidResponseEvent(
                eventRepository = eventRepository,
                requestId = ad?.requestId ?: requestId,
                adLoadId = ad?.adLoadId,
                placementTag = ad?.placementTag,
                adType = adFormatType.name,
                networkName = ad?.networkName,
                adUnitId = ad?.adUnitId ?: adUnitId,
                isSuccess = ad != null,
                errorMessage = errorMessage,
                prebidWinningPrice = ad?.revenue,
                creativeId = ad?.creativeId,
                isHoldout = isHoldout,
                initOutcome = initOutcome,
                timeTaken = ad?.latency,
                adSourceFormat = ad?.adFormat ?: adFormatType.name,
                mediatorCountryCode = countryCode,
                mediatorName = mediationName,
                consent = ad?.consentSnapshot ?: consentSnapshotProvider(),
            )
        }
        // A failure with message "timeout" on INTER reaches the host as "INTER load failed:
        // timeout", tagged with the passed unit id.
        return if (ad != null) LoadEvent.Success(ad.toGarsavanAd()) else LoadEvent.NoFill(GarsavanAdError(errorMessage ?: "$adFormatType load failed", adUnitId))
    }

    /**
     * Only writes a log line; sequential loads raise no analytics event here.
     */
    private fun trackSequentialCall(adUnitId: String, adFormatType: String, bidFloor: String?, fallbackAdUnitId: String) {
        GarsavanLogger.info(TAG, "Sequential $adFormatType load of $adUnitId (bid floor ${bidFloor ?: "default"}, fallback $fallbackAdUnitId)")
    }

    private fun trackCooldownSkip(adUnitId: String, adFormatType: String, requestId: String) {
        val isHoldout = configRepository.isHoldout
        val initOutcome = configRepository.initOutcome
        // The skip event carries no network name, and its consent is read when the coroutine runs,
        // not when the skip happened.
        scope.launch {
            eventRepository.logBidRequestSkippedDueToCooldown(adFormatType, mediationName, null, requestId, initOutcome, isHoldout, consentSnapshotProvider())
        }
        GarsavanLogger.info(TAG, "$adFormatType ad unit $adUnitId skipped for its cooldown")
    }

    private companion object {
        const val TAG = "FullscreenAdLoader"
    }
}
