/*
 * Keeps one fullscreen ad object per ad unit id, in separate concurrent maps for interstitial and
 * rewarded, and builds missing ones for the mediation in use (AppLovin MAX or LevelPlay). Ad unit
 * ids that opt out of auto retry or back-to-back loading must be registered before their instances
 * exist, because the flags are read only at creation. Callers then fetch instances, load each
 * through startLoadingAd with a load id from newAdLoadId, and pick the ready one with the highest
 * revenue.
 */
package com.garsavan.ads.internal.adapter

import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException

/** Holds one ad instance per interstitial and rewarded ad unit, creates them for the mediation in use and loads them. */
internal interface AdInstanceManager {
    val interstitialInstances: Map<String, FullscreenAd>
    val rewardedInstances: Map<String, FullscreenAd>

    fun configureApplovinAutoRetryForAdUnitIds(adUnitIds: List<String>)
    fun configureBackToBackForAdUnitIds(adUnitIds: List<String>)
    fun newAdLoadId(): String

    /** The ready ad that pays most, or null when none is ready. */
    fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, ads: List<FullscreenAd>): FullscreenAd?

    /** The instances of the given ad units (created when new), or null when none can be made. */
    fun createOrGetAdInstance(
        adEntities: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        listAdFormatType: GarsavanAdFormatType,
        discoveredVia: String,
    ): List<FullscreenAd>?

    /** Loads the ad and returns it when it filled, else null. */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        largestAdFormatType: GarsavanAdFormatType,
        fullscreenAd: FullscreenAd,
        isAdLoadSequential: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
    ): FullscreenAd?
}

internal class AdInstanceManagerImpl(
    private val mediationType: GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val countryCodeUpdater: (String) -> Unit,
    private val configRepository: ConfigRepository,
    private val applovinAdReviewReporter: AppLovinAdReviewReporter?,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) : AdInstanceManager {
    override val interstitialInstances = ConcurrentHashMap<String, FullscreenAd>()
    override val rewardedInstances = ConcurrentHashMap<String, FullscreenAd>()
    /**
     * Ad unit ids whose MAX ads are built with auto retry off; the set only grows, and a cached
     * instance keeps the value it was built with.
     */
    private val autoRetryDisabled = ConcurrentHashMap.newKeySet<String>()
    /**
     * Ad unit ids whose MAX ads are built without back-to-back loading, with the same grow-only,
     * creation-time rule as above.
     */
    private val backToBackDisabled = ConcurrentHashMap.newKeySet<String>()

    /**
     * Duplicates are absorbed by the set, and no call removes an id.
     */
    override fun configureApplovinAutoRetryForAdUnitIds(adUnitIds: List<String>) {
        autoRetryDisabled += adUnitIds
    }

    override fun configureBackToBackForAdUnitIds(adUnitIds: List<String>) {
        backToBackDisabled += adUnitIds
    }

    override fun newAdLoadId(): String = uniqueIdGenerator()

    /**
     * Ads without a revenue count as 0.0, and the format argument plays no part. With ready ads at
     * 0.5, null and 1.2 the 1.2 ad wins, a tie goes to the first in list order, and an empty or
     * all-unready list gives null.
     */
    override fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, ads: List<FullscreenAd>): FullscreenAd? =
        ads.filter { it.isReady }.maxByOrNull { it.revenue ?: 0.0 }

    override fun createOrGetAdInstance(
        adEntities: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        listAdFormatType: GarsavanAdFormatType,
        discoveredVia: String,
    ): List<FullscreenAd>? {
        // The map is chosen by listAdFormatType while create builds for adFormatType, so the two
        // can differ; banner and MREC have no fullscreen instances and give null at once.
        val instances = when (listAdFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances
            GarsavanAdFormatType.REWARD -> rewardedInstances
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> return null
        }
        // Units without a usable id are dropped, and getOrPut builds an instance only the first
        // time an id is seen, so later calls reuse the same object. If every unit is dropped, the
        // empty list becomes null.
        return adEntities.filter { it.hasUsableAdUnitId }.map { unit ->
            instances.getOrPut(unit.adUnitId) { create(unit, adFormatType) }.also {
                // An ad waiting for its next load takes the unit's current floors.
                if (!it.isReady) it.updateBidFloor(unit.bidFloor, unit.overrideBidFloor)
            }
        }.ifEmpty { null }
    }

    /**
     * The floor key and both opt-out sets are read only here, so later changes to them don't reach
     * an existing instance. LevelPlay ads take none of these settings but report their country
     * back through countryCodeUpdater.
     */
    private fun create(unit: AdUnit, adFormatType: GarsavanAdFormatType): FullscreenAd {
        val floorKey = configRepository.mediationSettings?.overrideBidFloorKey
        val noAutoRetry = unit.adUnitId in autoRetryDisabled
        val noBackToBack = unit.adUnitId in backToBackDisabled
        return when (mediationType) {
            // Any format other than REWARD, INTER included, becomes an interstitial.
            GarsavanMediationType.MAX -> if (adFormatType == GarsavanAdFormatType.REWARD) {
                ApplovinRewardedAd(unit.adUnitId, noAutoRetry, noBackToBack, unit.overrideBidFloor, floorKey, unit.bidFloor, unit.isFallback, context, applovinAdReviewReporter)
            } else {
                ApplovinInterstitialAd(unit.adUnitId, noAutoRetry, noBackToBack, unit.overrideBidFloor, floorKey, unit.bidFloor, unit.isFallback, context, applovinAdReviewReporter)
            }
            GarsavanMediationType.LevelPlay -> if (adFormatType == GarsavanAdFormatType.REWARD) {
                LevelPlayRewardedAd(context, unit.adUnitId, unit.bidFloor, unit.overrideBidFloor, unit.isFallback, onCountryReceived = countryCodeUpdater)
            } else {
                LevelPlayInterstitialAd(context, unit.adUnitId, unit.bidFloor, unit.overrideBidFloor, unit.isFallback, onCountryReceived = countryCodeUpdater)
            }
        }
    }

    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        largestAdFormatType: GarsavanAdFormatType,
        fullscreenAd: FullscreenAd,
        isAdLoadSequential: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
    ): FullscreenAd? {
        // The consent in force when the load starts is the one its events carry.
        fullscreenAd.consentSnapshot = consentSnapshotProvider()
        // Only sequential loads are reported, passing the ad unit id both as the unit and as the
        // fallback unit, and the override floor as text or null.
        if (isAdLoadSequential) {
            trackAdSequentialCall(fullscreenAd.adUnitId, largestAdFormatType.name, fullscreenAd.overrideBidFloor?.toString(), fullscreenAd.adUnitId)
        }
        // A cancellation is rethrown so the caller's coroutine still stops. Any other exception is
        // logged remotely with the format and treated as no fill.
        val loaded = try {
            fullscreenAd.loadAd(adLoadId, requestId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            remoteDebugLogProvider().error("ad_load_exception", "Loading ${fullscreenAd.adUnitId} threw", e, mapOf("adFormat" to adFormatType.name))
            false
        }
        // On fill the same cached object comes back, so the caller and the map share one instance.
        return fullscreenAd.takeIf { loaded }
    }
}
