/*
 * Keeps one ready fullscreen ad per format by running two coroutine loops for each format started
 * through startLoading. One loop repeatedly loads the elected fallback unit. The other runs the
 * remaining units as a waterfall sorted by floor, with cooldowns. Each loop stores its result in
 * the format's FormatState, emits that format's loaded signal, and then suspends until onAdShown
 * or an invalidation of that ad resumes it. Readers call getLoadedAd or awaitLoadedAd, which
 * prefer the high CPM ad. Strategy and publisher-id changes are merged into wakeupUpdates so that
 * idle loops recheck their configuration early.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Continuous ad loading strategy.
 *
 * Two independent loops per ad format:
 * - Fallback loop: loads fallback ad immediately, no waterfall, no cooldowns
 * - High CPM loop: runs waterfall of high CPM ad units with cooldowns
 *
 * Both loops race to fill independent slots. Shows prefer the high CPM ad,
 * falling back to the fallback ad only when no high CPM ad is ready.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
) : LoadingStrategy {

    /**
     * Shared by every format's high CPM loop. It is keyed by format, so each format's cooldown
     * window is tracked separately.
     */
    private val cooldownTracker = CooldownTracker()

    /**
     * Per-format state written by the two loops and read by callers on other threads. The ad slots
     * are volatile so a reader sees a loop's latest write. Each show continuation sits in an
     * AtomicReference so that getAndSet hands it to exactly one resumer.
     */
    private class FormatState(
        val adLoadIdRef: AtomicReference<String?>,
        val fallbackJob: Job,
        val highCpmJob: Job,
    ) {
        @Volatile var loadedFallbackAd: FullscreenAd? = null
        @Volatile var loadedHighCpmAd: FullscreenAd? = null

        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
    }

    /**
     * Holds an entry only after startLoading has created both jobs for that format. A loop that
     * finds no entry after a load ends instead of storing its ad.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    /**
     * Replay of 1 lets a collector that subscribes after a load still see the last emission, so
     * awaitLoadedAd rechecks right away.
     */
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()
    /**
     * Generation counter bumped once for each format when that format's first non-blank publisher
     * id arrives.
     */
    private val publisherIdUpdates = MutableStateFlow(0)

    // Wake up when either the strategy changes OR a publisher fallback arrives.
    internal val wakeupUpdates = combine(
        configRepository.strategyUpdates,
        publisherIdUpdates,
    ) { strategyGen, publisherGen -> strategyGen + publisherGen }

    /**
     * Returns at once if an ad is ready. Otherwise each loaded signal (including the replayed one)
     * triggers a fresh getLoadedAd check until one returns non-null. Throws if startLoading was
     * never called for the type.
     */
    override suspend fun awaitLoadedAd(type: GarsavanAdFormatType): FullscreenAd {
        val existing = getLoadedAd(type)
        if (existing != null) return existing
        val signal = (adLoadedSignals[type] ?: error("Loading not started for $type"))
        return signal
            .map { getLoadedAd(type) }
            .filterNotNull()
            .first()
    }

    /**
     * Idempotent per format: only the first call launches loops, while a later call can still
     * supply a publisher id. Blank ids are treated as absent. An id already stored can be replaced
     * by a later non-blank id, but replacing it does not trigger a wakeup.
     */
    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (
                adUnitId: String,
                adFormatType: String,
                bidFloorForCooldown: String?,
                fallbackAdUnitId: String,
            ) -> Unit,
        trackCooldownSkip: (adUnitId: String, adFormatType: String, requestId: String) -> Unit,
    ) {
        val normalizedPublisherId = publisherAdUnitId?.takeIf { it.isNotBlank() }
        // The lock makes the check-and-create atomic, so concurrent calls for one format cannot
        // launch two pairs of loops. The return value records whether a first publisher id just
        // arrived.
        val shouldWakeup = synchronized(formatStates) {
            val publisherAnnouncement = publisherAdUnitIds[adFormatType] == null
            if (normalizedPublisherId != null) {
                publisherAdUnitIds[adFormatType] = normalizedPublisherId
            }
            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info("ContinuousLoadingStrategy", "Loading already started for $adFormatType, skipping")
            } else {
                GarsavanLogger.info("ContinuousLoadingStrategy", "Starting continuous loading for $adFormatType")

                // Created before the loops, so awaitLoadedAd never fails with "Loading not
                // started" once the state exists.
                val signal = MutableSharedFlow<Unit>(replay = 1)
                adLoadedSignals[adFormatType] = signal
                // Passed to both loops; either loop's successful load wakes every awaitLoadedAd
                // collector for this format.
                val onAdLoaded = { signal.tryEmit(Unit); Unit }

                // Shared AdLoadId so both loops produce consistent events
                val sharedAdLoadId = AtomicReference<String?>(adInstanceManager.newAdLoadId())

                // Jobs are created lazily and started only after their FormatState is in
                // formatStates. A loop therefore can never run before the state it writes into is
                // registered.
                val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                    runFallbackLoop(adFormatType, sharedAdLoadId, trackAdSequentialCall, onAdLoaded)
                }
                val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                    runHighCpmLoop(adFormatType, sharedAdLoadId, trackAdSequentialCall, trackCooldownSkip, onAdLoaded)
                }

                formatStates[adFormatType] = FormatState(sharedAdLoadId, fallbackJob, highCpmJob)

                fallbackJob.start()
                highCpmJob.start()
            }
            // Read after the id is stored, so a loop woken by the bump already sees the new
            // publisherAdUnitIds entry.
            publisherAnnouncement && normalizedPublisherId != null
        }

        // Bump AFTER publisherAdUnitIds[adFormatType] is set, using a compareAndSet
        // loop for an atomic increment.
        if (shouldWakeup) {
            // The increment happens outside the lock. The retry loop keeps two concurrent bumps
            // from collapsing into one, so the sum in wakeupUpdates always changes.
            while (true) {
                val current = publisherIdUpdates.value
                if (publisherIdUpdates.compareAndSet(current, current + 1)) break
            }
        }
    }
    /**
     * Returns an ad only if its isReady is true, so a stored ad that has expired or been shown is
     * not returned. With a ready high CPM ad and a ready fallback, the high CPM ad wins.
     */
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // Prefer high CPM, fallback available as backup
        val highCpmAd = state.loadedHighCpmAd
        if (highCpmAd != null && highCpmAd.isReady) {
            return highCpmAd
        }
        val fallback = state.loadedFallbackAd
        if (fallback != null && fallback.isReady) {
            return fallback
        }
        return null
    }

    /**
     * Each loop reaches its next load only after this resumes it. If a loop's ad was not the one
     * shown and is still ready, loadAdUnit can return that same instance without reloading it.
     */
    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        // Start new ad load cycle for the next ad
        state.adLoadIdRef.set(adInstanceManager.newAdLoadId())
        GarsavanLogger.info("ContinuousLoadingStrategy", "Ad shown for $adFormatType, signaling both loops")
        // Signal both loops so they check what's still available
        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    // --- Fallback loop ---

    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        sharedAdLoadId: AtomicReference<String?>,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        // Each loop owns its backoff, so failures in one loop do not lengthen the other's delays.
        val backoff = BackoffManager()
        val idle = IdleBackoff(backoff)
        // Loop body per cycle: wait for connectivity, elect the fallback, load it, publish it,
        // then wait until it is shown or invalidated.
        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()
                val adLoadId = sharedAdLoadId.get()
                // Snapshot both counters so a later bump of either one ends the idle wait.
                val generation = configRepository.strategyUpdates.value + publisherIdUpdates.value

                val strategy = configRepository.strategy
                val adUnits = strategy?.configFor(adFormatType)?.adUnits ?: emptyList()
                val requestId = strategy?.requestId ?: ""

                // Uses partition.fallback only; a publisher id counts only when the strategy lists
                // no units for this format.
                val partition = partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType])
                val fallbackUnit = partition.fallback
                if (fallbackUnit == null) {
                    idle.idle(
                        "No fallback ad unit for $adFormatType " +
                            "(no strategy ad units, no publisher id), waiting",
                        generation,
                    )
                    continue
                }
                // Resets the backoff only after an idle stretch, so a string of load failures
                // keeps its growing delays.
                idle.exitIdle()

                // Fallback loading never uses an overrideBidFloor.
                val effectiveFallback = if (fallbackUnit.overrideBidFloor != null) {
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Skipping overrideBidFloor for fallback ${fallbackUnit.adUnitId} — not allowed for fallback loading")
                    fallbackUnit.copy(overrideBidFloor = null)
                } else fallbackUnit

                // Retries the same elected unit with growing backoff. The election is redone each
                // cycle, so a strategy change takes effect on the next pass.
                val loaded = loadAdUnit(effectiveFallback, adFormatType, adLoadId!!, requestId, trackAdSequentialCall)
                if (loaded == null) {
                    val delayTime = backoff.getNextBackoffMillis()
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Fallback load failed for $adFormatType, backing off ${delayTime}ms")
                    if (delayTime > 0) delay(delayTime)
                    continue
                }

                // Stored only after a successful load; backoff resets so the next failure starts
                // from the shortest delay again.
                val state = formatStates[adFormatType] ?: break
                state.loadedFallbackAd = loaded.ad
                backoff.reset()
                onAdLoaded()

                GarsavanLogger.info("ContinuousLoadingStrategy", "Fallback ad loaded for $adFormatType, waiting for show")
                awaitAdShownOrInvalidated(loaded, state.fallbackShowContinuation)
                // Cleared once the wait ends, so getLoadedAd stops offering this ad; the next pass
                // loads or reuses one.
                state.loadedFallbackAd = null
                GarsavanLogger.info("ContinuousLoadingStrategy", "Fallback ad shown or invalidated for $adFormatType, restarting cycle")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error("ContinuousLoadingStrategy", "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                // Unlike the load-failure branch, this delay is not guarded for zero; delay
                // ignores non-positive values either way.
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    // --- High CPM loop ---

    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        sharedAdLoadId: AtomicReference<String?>,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        // Same cycle as the fallback loop, but it runs the waterfall over all non-fallback units
        // instead of a single unit.
        val backoff = BackoffManager()
        val idle = IdleBackoff(backoff)
        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()
                val adLoadId = sharedAdLoadId.get()
                // Snapshot both counters so change detection never misses a bump.
                val generation = configRepository.strategyUpdates.value + publisherIdUpdates.value

                val strategy = configRepository.strategy
                val formatConfig = strategy?.configFor(adFormatType)
                val adUnits = formatConfig?.adUnits ?: emptyList()
                val requestId = strategy?.requestId ?: ""

                val highCpmAdUnits = partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType]).highCpm
                // Defaults to 20 seconds when the strategy lists no config for this format.
                val cooldownSeconds = formatConfig?.cooldownSeconds ?: 20

                if (highCpmAdUnits.isEmpty()) {
                    idle.idle("No high CPM ad units for $adFormatType, waiting", generation)
                    continue
                }
                idle.exitIdle()

                // A null result means every unit was skipped for cooldown or failed to load; the
                // whole waterfall is retried after the backoff delay.
                val loaded = runWaterfall(highCpmAdUnits, cooldownSeconds, adFormatType, adLoadId!!, requestId, trackAdSequentialCall, trackCooldownSkip)
                if (loaded == null) {
                    val delayTime = backoff.getNextBackoffMillis()
                    GarsavanLogger.info("ContinuousLoadingStrategy", "Waterfall exhausted for $adFormatType, backing off ${delayTime}ms")
                    if (delayTime > 0) delay(delayTime)
                    continue
                }

                val state = formatStates[adFormatType] ?: break
                state.loadedHighCpmAd = loaded.ad
                backoff.reset()
                // Clears this format's cooldown state after a win, so the next waterfall does not
                // skip cooldown-group units because of this load.
                cooldownTracker.reset(adFormatType)
                onAdLoaded()
                val overrideFloor = loaded.ad.overrideBidFloor
                val floorDesc = if (overrideFloor != null) "overrideBidFloor=$overrideFloor" else "bidFloor=${loaded.ad.bidFloor}"
                val winnerUnit = loaded.ad.adUnitId
                GarsavanLogger.info("ContinuousLoadingStrategy", "High CPM ad loaded for $adFormatType: $winnerUnit ($floorDesc), waiting for show")
                awaitAdShownOrInvalidated(loaded, state.highCpmShowContinuation)
                state.loadedHighCpmAd = null
                GarsavanLogger.info("ContinuousLoadingStrategy", "High CPM ad shown or invalidated for $adFormatType, restarting cycle")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error("ContinuousLoadingStrategy", "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    // --- Shared loading helpers ---

    private data class LoadedAd(val ad: FullscreenAd, val invalidationBaseline: Int)

    /**
     * An inner class because it waits on wakeupUpdates. It logs once per idle stretch rather than
     * on every retry.
     */
    private inner class IdleBackoff(private val backoff: BackoffManager) {
        private var isIdle = false

        /**
         * Each call takes the next backoff step as its timeout, so repeated empty checks wait
         * longer and longer. The wait ends early when the combined generation differs from the
         * snapshot, for example when the snapshot is 5 and a publisher bump makes it 6.
         */
        suspend fun idle(log: String, generation: Int) {
            if (!isIdle) {
                GarsavanLogger.info("ContinuousLoadingStrategy", log)
                isIdle = true
            }
            withTimeoutOrNull(backoff.getNextBackoffMillis()) {
                wakeupUpdates.first { it != generation }
            }
        }

        /**
         * Called once config is usable again. A later idle stretch restarts from the shortest
         * timeout.
         */
        fun exitIdle() {
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    /**
     * Tries units in list order and returns the first that loads, so callers must pass them sorted
     * by floor (highest first).
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ): LoadedAd? {
        for ((index, adUnit) in adUnits.withIndex()) {
            val floorDesc = if (adUnit.overrideBidFloor != null) "overrideBidFloor=${adUnit.overrideBidFloor}" else "bidFloor=${adUnit.bidFloor}"
            GarsavanLogger.info("ContinuousLoadingStrategy", "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${adUnit.adUnitId} ($floorDesc)")
            // Only units flagged inCooldownGroup are subject to the cooldown; other units are
            // always attempted.
            if (adUnit.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                GarsavanLogger.info("ContinuousLoadingStrategy", "Skipping ${adUnit.adUnitId} due to cooldown")
                trackCooldownSkip(adUnit.adUnitId, adFormatType.name, requestId)
                continue
            }
            if (adUnit.inCooldownGroup) {
                // Recorded before loading, so the attempt counts toward the cooldown whether or
                // not the load succeeds.
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val loaded = loadAdUnit(adUnit, adFormatType, adLoadId, requestId, trackAdSequentialCall)
            if (loaded != null) {
                return loaded
            }
        }
        return null
    }

    /**
     * Creates or reuses an ad instance and loads it; returns null when no ad could be loaded.
     */
    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (String, String, String?, String) -> Unit,
    ): LoadedAd? {
        // A null result from either manager call is reported as a failed load, so the caller backs
        // off.
        val ads = adInstanceManager.createOrGetAdInstance(
            adEntities = listOf(adUnit),
            adFormatType,
            listAdFormatType = adFormatType,
            discoveredVia = "continuous"
        ) ?: return null
        val ad = ads.first()

        // Read before any loading, so an invalidation during or after the load raises the count
        // above this baseline and ends the later wait.
        val baseline = ad.invalidationCount.value
        // A ready instance is returned as is, without updating its floor or loading it again.
        if (ad.isReady) {
            return LoadedAd(ad, baseline)
        }
        // Applied just before the load, so the request uses the floors of the unit chosen this
        // cycle.
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)
        val loaded = adInstanceManager.startLoadingAd(
                adFormatType = adFormatType,
                largestAdFormatType = adFormatType,
                fullscreenAd = ad,
                isAdLoadSequential = false,
                adLoadId = adLoadId,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
            ) ?: return null
        return LoadedAd(loaded, baseline)
    }

    /**
     * Suspends until one of three things happens: onAdShown resumes the continuation, the ad is no
     * longer ready when the wait begins, or the invalidation count rises above the baseline.
     * Because every resumer uses getAndSet(null), only the first one acts.
     */
    private suspend fun awaitAdShownOrInvalidated(ad: LoadedAd, showContinuation: AtomicReference<CancellableContinuation<Unit>?>) {
        // The scoped watcher keeps coroutineScope from returning until it is cancelled in the
        // finally block.
        coroutineScope {
            val invalidationWatcher = launch {
                // Completes once a value exceeds the baseline, for example when the count moves
                // from 2 to 3 on a baseline of 2.
                ad.ad.invalidationCount.firstOrNull { it > ad.invalidationBaseline }
            }
            try {
                suspendCancellableCoroutine<Unit> { cont ->
                    showContinuation.set(cont)
                    // An ad shown before the continuation was set found none to resume; it is no
                    // longer ready, so the wait ends here.
                    if (!ad.ad.isReady) showContinuation.getAndSet(null)?.resume(Unit)
                    // Runs when the watcher ends. A normal completion resumes the wait. A
                    // cancellation, or a continuation that is no longer active, cancels it
                    // instead.
                    invalidationWatcher.invokeOnCompletion { throwable ->
                        showContinuation.getAndSet(null)?.let { c ->
                            if (throwable is CancellationException || !c.isActive) {
                                c.cancel(throwable)
                            } else {
                                c.resume(Unit)
                            }
                        }
                    }
                }
            } finally {
                // Clears the slot and stops the watcher on every exit path, including
                // cancellation, so no stale continuation stays around for onAdShown to resume.
                showContinuation.getAndSet(null)
                invalidationWatcher.cancel()
            }
        }
    }

    internal companion object {
        /**
         * Source of truth for which ad unit is the continuous-loading fallback.
         *
         * - First `isFallback == true` entry after sorting by priority
         * - Otherwise the first entry after sorting
         * - If the strategy has no ad units, synthesize one from the publisher id
         * - Returns null only when the strategy is empty AND no publisher id is set
         */
        fun electFallback(adUnits: List<AdUnit>, publisherAdUnitId: String?): AdUnit? {
            // A synthesized publisher unit is used only when the strategy is empty; otherwise the
            // publisher id is ignored.
            if (adUnits.isEmpty()) {
                return publisherAdUnitId?.let { AdUnit(adUnitId = it, isFallback = true) }
            }
            // Sort first, then take the first fallback, so an `isFallback == false`
            // unit physically placed at index 0 can't shadow an `isFallback == true`
            // unit at a higher index.
            val ordered = adUnits.sortedBy { it.priority }
            // Example: A(priority 2, false), B(priority 1, false), C(priority 3, true) sorts to B,
            // A, C and elects C. With no flagged unit, B is elected.
            return ordered.firstOrNull { it.isFallback } ?: ordered.first()
        }

        data class AdUnitPartition(val fallback: AdUnit?, val highCpm: List<AdUnit>)

        /**
         * Fallback election plus strategy high-CPM waterfall. Returns the elected
         * fallback (marked as fallback) and the remaining high-CPM units in
         * descending floor order, using overrideBidFloor when set, else bidFloor.
         */
        fun partitionAdUnits(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String?,
        ): AdUnitPartition {
            /**
             * Removal below uses equality, so every unit equal to the elected one is left out of
             * the waterfall.
             */
            val elected = electFallback(adUnits, publisherAdUnitId)
            /**
             * Example: A with bidFloor 1.0 and override 3.0, and B with bidFloor 2.0, sort as A
             * then B. When the fallback was synthesized from a publisher id, this list is empty.
             */
            val highCpm = adUnits
                .filter { it != elected }
                .sortedByDescending { it.overrideBidFloor ?: it.bidFloor }
            return AdUnitPartition(fallback = elected?.copy(isFallback = true), highCpm = highCpm)
        }

    }
}
