/*
 * Selects, shows and loads fullscreen interstitial and rewarded ads using an ad-instance manager
 * and a loading strategy, and rejects banner and MREC formats. Readiness checks and show selection
 * read the manager's per-format instance maps and the repository's per-format strategy config.
 * That config can let ready interstitials stand in for rewarded ads, and can send a show to a
 * Google fallback ad on a random roll. A show returns a session holding an event flow, which is
 * also watched on the given scope to drive the shared showing flag. Trial loads go through the
 * loading strategy, holdout loads go straight through the manager for one unit, and notifyShown
 * reports shows back to the strategy.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The scope is used only to launch the coroutine that watches a show's events for the showing
 * flag.
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy: LoadingStrategy,
) : FullscreenAdapter {

    override fun configureMediationSettings(
        mediationSettings: MediationSettings,
        registeredAdUnits: AdUnitsRegistered,
    ) {
        // Gathers the unit ids from all five registered lists and keeps only non-fallback ones, so
        // fallback units are never passed to either setting call.
        val highCpmAdUnitIds = listOf(
            registeredAdUnits.interstitial,
            registeredAdUnits.rewarded,
            registeredAdUnits.banner,
            registeredAdUnits.mrec,
            registeredAdUnits.appOpen,
        ).flatten().filter { !it.isFallback }.map { it.adUnitId }

        // With no non-fallback units, neither setting is applied, even when it is disabled.
        if (highCpmAdUnitIds.isEmpty()) return

        // Each call runs only when its feature is turned off, and both calls receive the same id
        // list.
        if (!mediationSettings.autoRetryHighCpmEnabled) {
            GarsavanLogger.info(TAG, "Disabling auto-retry for ${highCpmAdUnitIds.size} high CPM ad units")
            adInstanceManager.configureApplovinAutoRetryForAdUnitIds(highCpmAdUnitIds)
        }
        if (!mediationSettings.backToBackHighCpmEnabled) {
            GarsavanLogger.info(TAG, "Disabling back-to-back for ${highCpmAdUnitIds.size} high CPM ad units")
            adInstanceManager.configureBackToBackForAdUnitIds(highCpmAdUnitIds)
        }
    }

    override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        // The when yields a ready instance or null, and readiness is just a null check. With a
        // unit id only that unit counts; without one, the first ready instance in map iteration
        // order is enough.
        val isReady = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                if (adUnitId == null) {
                    adInstanceManager.interstitialInstances.values.firstOrNull { it.isReady }
                } else {
                    adInstanceManager.interstitialInstances[adUnitId]?.takeIf { it.isReady }
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if (adUnitId == null) {
                    val reward = adInstanceManager.rewardedInstances.values.firstOrNull { it.isReady }
                    if (reward != null) {
                        reward
                    } else {
                        // Without a unit id, a rewarded check can be satisfied by any ready
                        // interstitial when swapRvInter is on. An explicit rewarded unit id never
                        // swaps.
                        val strategy = configRepository.strategy
                        val config = strategy?.configFor(adFormatType)
                        if (config?.swapRvInter == true) {
                            adInstanceManager.interstitialInstances.values.firstOrNull { it.isReady }
                        } else {
                            null
                        }
                    }
                } else {
                    adInstanceManager.rewardedInstances[adUnitId]?.takeIf { it.isReady }
                }
            }

            // Banner and MREC throw rather than report false, the same as show does.
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC ->
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }
        return isReady != null
    }

    override fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placement: String?,
        customData: String?,
    ): ShowSession {
        // error() throws IllegalStateException here, before any lookup happens.
        if (adFormatType == GarsavanAdFormatType.BANNER || adFormatType == GarsavanAdFormatType.MREC) {
            error("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        val ad = selectAdToShow(adFormatType, adUnitId)
        // A missing ready ad returns a session with no snapshot, whose flow emits a single Failed
        // event carrying an empty ad, instead of throwing.
        if (ad == null) {
            val message = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, message)
            val event = ShowEvent.Failed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(message, adUnitId),
            )
            return ShowSession(servedAdSnapshot = null, events = flowOf(event))
        }

        return try {
            // The same events flow is handed both to emitShowingState and to the caller inside the
            // session.
            val events = ad.showAd(activity, placement = placement, customData = customData)
            emitShowingState(events)
            ShowSession(servedAdSnapshot = ad.toServedAdSnapshot(), events = events)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Unexpected error showing $adFormatType: ${e.message}")
            val event = ShowEvent.Failed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(e.message ?: "Unexpected show error", adUnitId),
            )
            ShowSession(servedAdSnapshot = null, events = flowOf(event))
        }
    }

    /**
     * Both extra-parameter setters reach only an existing INTER or REWARD instance. Unknown ids,
     * and the banner and MREC formats, are logged and ignored.
     */
    override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        val ad = getAdInstance(adFormatType, adUnitId)
        if (ad == null) {
            GarsavanLogger.warn(TAG, "setExtraParameter: no $adFormatType ad for adUnitId: $adUnitId")
            return
        }
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) {
        val ad = getAdInstance(adFormatType, adUnitId)
        if (ad == null) {
            GarsavanLogger.warn(TAG, "setLocalExtraParameter: no $adFormatType ad for adUnitId: $adUnitId")
            return
        }
        ad.setLocalExtraParameter(key, value)
    }

    /**
     * Starts the strategy's load, then suspends until it hands back a loaded ad. Any exception
     * thrown while waiting becomes a failed Result.
     */
    override suspend fun loadTrial(
        adType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ): Result<FullscreenAd> {
        loadingStrategy.startLoading(adType, publisherAdUnitId, trackAdSequentialCall, trackCooldownSkip)
        return runCatching { loadingStrategy.awaitLoadedAd(adType) }
    }

    override suspend fun loadHoldout(
        adType: GarsavanAdFormatType,
        holdoutAdUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
    ): Result<FullscreenAd> {
        // The holdout unit is created or fetched as a one-element list under its own format and
        // tagged "holdout". A null result means there is no instance to load.
        val ads = adInstanceManager.createOrGetAdInstance(
            adEntities = listOf(holdoutAdUnit),
            adFormatType = adType,
            listAdFormatType = adType,
            discoveredVia = "holdout",
        )
        if (ads == null) {
            return Result.failure(FullscreenAdapter.noAdAvailableException)
        }

        // first() is the instance for the single unit passed in.
        val ad = ads.first()
        // A ready holdout is returned without starting a new load or using a load id.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for: ${ad.adUnitId}")
        // Each holdout load gets a fresh load id and runs as a sequential load, with adType used
        // for both format arguments. A null loaded ad maps to noAdAvailableException.
        val loadId = adInstanceManager.newAdLoadId()
        val loadedAd = adInstanceManager.startLoadingAd(
            adFormatType = adType,
            largestAdFormatType = adType,
            fullscreenAd = ad,
            isAdLoadSequential = true,
            adLoadId = loadId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
        )
        return if (loadedAd != null) {
            Result.success(loadedAd)
        } else {
            Result.failure(FullscreenAdapter.noAdAvailableException)
        }
    }

    override fun notifyShown(adFormatType: GarsavanAdFormatType) {
        loadingStrategy.onAdShown(adFormatType)
    }

    /**
     * A null adUnitId looks up the null key. selectAdToShow only calls this with a non-null id.
     */
    private fun getAdInstance(adFormatType: GarsavanAdFormatType, adUnitId: String?): FullscreenAd? = when (adFormatType) {
        GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances[adUnitId]
        GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances[adUnitId]
        GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
    }

    /**
     * With a unit id, only that instance can be shown, and only if it is ready, with no swap and
     * no fallback roll. Without one, selection covers every ready ad of the format.
     */
    private fun selectAdToShow(adFormatType: GarsavanAdFormatType, adUnitId: String?): FullscreenAd? {
        if (adUnitId != null) {
            return getAdInstance(adFormatType, adUnitId)?.takeIf { it.isReady }
        }
        return selectBestAvailable(adFormatType)
    }

    // Marks an ad as showing once it has been shown, and clears the flag once it is hidden.
    private fun emitShowingState(showFlow: Flow<ShowEvent>) {
        scope.launch {
            // A show that fails, or whose flow ends, before a success never marks an ad as
            // showing, so true is emitted only for a displayed ad and always before false.
            if (showFlow.firstOrNull { it is ShowEvent.Success || it is ShowEvent.Failed } !is ShowEvent.Success) return@launch
            FullscreenAdapter.isAdShowingFlow.emit(true)
            // If the flow ends without a Hidden event, firstOrNull returns null and false is still
            // emitted, so the flag is cleared either way.
            showFlow.firstOrNull { it is ShowEvent.Hidden }
            FullscreenAdapter.isAdShowingFlow.emit(false)
        }
    }

    private fun selectBestAvailable(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val adCollection = when (adFormatType) {
            // Only ready instances enter the pool. Banner and MREC return null here.
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances.values.filter { it.isReady }
            else -> return null
        }

        val strategy = configRepository.strategy
        val config = strategy?.configFor(adFormatType)
        // Example: with 2 ready rewarded ads, 3 ready interstitials and swapRvInter on, the pool
        // holds 5 ads, with the rewarded ones first.
        val adCollectionWithFallback = if (adFormatType == GarsavanAdFormatType.REWARD && config?.swapRvInter == true) {
            val interstitialReady = adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanLogger.info(TAG, "swapRvInter: adding ${interstitialReady.size} interstitial ads to rewarded pool")
            adCollection + interstitialReady
        } else {
            adCollection
        }

        // The fallback roll runs before the CPM pick. Because the pool holds only ready ads, first
        // { isFallback } finds the same ad the roll checked, so it cannot throw.
        if (shouldShowFallback(adFormatType, adCollectionWithFallback)) {
            val fallbackAd = adCollectionWithFallback.first { it.isFallback }
            GarsavanLogger.info(TAG, "Fallback ad selected for $adFormatType: ${fallbackAd.adUnitId}")
            return fallbackAd
        }
        // Otherwise the manager picks over the whole pool, fallback ads included, and may return
        // null.
        val highestCpmAd = adInstanceManager.findHighestCpmAd(adFormatType, adCollectionWithFallback)
        GarsavanLogger.info(TAG, "Highest CPM ad selected for $adFormatType: ${highestCpmAd?.adUnitId ?: "none"}")
        return highestCpmAd
    }

    // A ready Google fallback ad is picked with the configured low-CPM show probability.
    private fun shouldShowFallback(adFormatType: GarsavanAdFormatType, collection: Collection<FullscreenAd>): Boolean {
        // Needs a ready fallback whose network name contains "Google" in any case. A null network
        // name counts as not Google.
        val readyFallbackAd = collection.firstOrNull { it.isFallback && it.isReady } ?: return false
        val isFallbackGoogle = readyFallbackAd.networkName?.contains("Google", ignoreCase = true) == true
        if (!isFallbackGoogle) return false
        val strategy = configRepository.strategy
        val config = strategy?.configFor(adFormatType)
        // nextFloat is in [0, 1), so a value of 0.25 shows the fallback when the roll is below
        // 0.25, about one show in four. A value of 1.0 or more always shows it, and a missing
        // config or 0 never does.
        val percentage = config?.lowCpmShowPercentage ?: 0.0f
        if (percentage <= 0.0f) return false
        val roll = Random.nextFloat()
        val showFallback = roll < percentage
        GarsavanLogger.info(
            TAG,
            "Die roll for $adFormatType: percentage=$percentage, roll=$roll, showFallback=$showFallback",
        )
        return showFallback
    }

    companion object {
        private const val TAG = "FullscreenAdapter"
    }
}
