/*
 * Routes the SDK's public ad calls to the configured mediation backend. Banner and MREC views are
 * built with an event tracker. Interstitial and rewarded loads and shows first pass an
 * initialization guard that fails at once while mediation is not ready. Loads then run in a
 * coroutine on the shared scope, taking the holdout path (caller's ad unit id) or the trial path
 * (loader chooses), and post their result through a handler. Shows collect the event flow of a
 * fullscreen-adapter session, and consumed ads are reported back to the loaders so they can react
 * to the ad being used.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * [GarsavanAdsInternal] implementation backed by the configured mediation SDK.
 */
internal class GarsavanAdsImpl(
    private val context: Context,
    override val max: GarsavanApplovinFunctions,
    private val scope: CoroutineScope,
    internal val eventRepository: EventRepository,
    internal val mediationInitializer: MediationInitializer,
    internal val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
    private val reviewReporter: AppLovinAdReviewReporter?,
    internal val consentSnapshotProvider: () -> ConsentSnapshot
) : GarsavanAdsInternal {

    /**
     * Read once at construction and passed to every event tracker and error-tracking action, so
     * all events from this instance carry the same mediator name.
     */
    internal val mediatorName: String = mediationInfo.mediationType.mediatorName

    /**
     * Holds at most one job per format key, and only for trial loads. Finished jobs stay in the
     * map, but their isActive is false, so they no longer block a new load. The map is read and
     * written only inside the two synchronized load methods, so the check-then-store pair cannot
     * interleave.
     */
    private val loadJobs = mutableMapOf<String, Job>()

    /**
     * Creates a unique key for load operation tracking.
     */
    private fun makeLoadKey(adFormat: GarsavanAdFormatType) = "trial:${adFormat.name}"

    /**
     * Initializes the SDK for the given user.
     */
    override fun init(maxSdk: Any?, userId: String): Job {
        // The job is returned so the caller can wait for or cancel initialization. The work itself
        // runs asynchronously on the shared scope.
        return scope.launch {
            initialize(maxSdk, this@GarsavanAdsImpl, userId)
        }
    }

    /**
     * Fire-and-forget: the refresh runs in its own coroutine, so a slow or failing refresh never
     * delays the load or show that triggered it. Errors are only logged at debug level.
     */
    private fun triggerCacheRefresh() {
        scope.launch {
            try {
                configRepository.refreshCache()
            } catch (e: Exception) {
                GarsavanLogger.debug("GarsavanAds", "Cache refresh error: ${e.message}")
            }
        }
    }

    /**
     * Synchronized like the other factory and load methods, so view creation and loads on this
     * instance never run concurrently.
     */
    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormat = GarsavanAdFormatType.BANNER
        // requestId is captured by value now, while initOutcome, isHoldout and countryCode are
        // passed as lambdas and read later, each time the tracker uses them. A view created before
        // initialization finishes still reports the later outcome and country.
        val eventTracker = AdViewEventTracker(eventRepository, scope, configRepository.requestId, { configRepository.initOutcome }, { configRepository.isHoldout }, adFormat, { mediationInitializer.countryCode }, mediatorName)
        // The when covers both mediation types with no else branch, so adding a new type forces a
        // new branch here and in createMrecAdView.
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                ApplovinAdView(context, adUnitId, adFormat = adFormat, isAdaptive = true, eventTracker, uniqueIdGenerator, consentSnapshotProvider, reviewReporter)
            }

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayAdView(context, adUnitId, adFormat, eventTracker, uniqueIdGenerator, consentSnapshotProvider)
            }
        }
    }

    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormat = GarsavanAdFormatType.MREC
        // Built the same way as the banner tracker; only the format differs.
        val eventTracker = AdViewEventTracker(eventRepository, scope, configRepository.requestId, { configRepository.initOutcome }, { configRepository.isHoldout }, adFormat, { mediationInitializer.countryCode }, mediatorName)
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                // MREC differs from the banner path only in format and isAdaptive = false.
                ApplovinAdView(context, adUnitId, adFormat = adFormat, isAdaptive = false, eventTracker, uniqueIdGenerator, consentSnapshotProvider, reviewReporter)
            }

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayAdView(context, adUnitId, adFormat, eventTracker, uniqueIdGenerator, consentSnapshotProvider)
            }
        }
    }

    /**
     * Delegates with a null config, which leaves overrideBidFloor unset on the holdout path.
     */
    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadInterstitial(adUnitId, null, callback)
    }

    @Synchronized
    override fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)  {
        val adFormat = GarsavanAdFormatType.INTER
        // Read once and used for the whole call, so a holdout flag that changes mid-load does not
        // switch paths.
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info("GarsavanAds", "loadInterstitial called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        // When mediation is not ready, the supplied action records the attempt with the current
        // consent snapshot, and the guard returns the error message.
        val initError = checkAndHandleMediationInitializationError(adFormat, isHoldout, { format, message, outcome, holdout, mediator ->
            eventRepository.trackSequentialCallDueToInitializationError(format, message, outcome, holdout, mediator, consentSnapshotProvider())
        })
        if (initError != null) {
            GarsavanLogger.error("GarsavanAds", "loadInterstitial failed due to initialization error: $initError")
            // Unlike the other results, this failure is delivered synchronously on the caller's
            // thread, not through the handler. The ad unit id is attached only for holdout users.
            callback.onAdLoadFailed(GarsavanAdError(initError, if(isHoldout) adUnitId else null))
            return
        }

        val loadKey = makeLoadKey(adFormat)

        // A trial load started while another trial load of the same format is active returns
        // without invoking this call's callback. Holdout loads are never deduplicated.
        if (!isHoldout && loadJobs[loadKey]?.isActive == true) {
            GarsavanLogger.warn("GarsavanAds", "$adFormat ad loading already in progress, ignoring request")
            return
        }

        // Created before the coroutine starts so every outcome of this call, including unexpected
        // exceptions, is posted through the same handler.
        val callbackHandler = AndroidHandler.createHandler()
        val loadJob = scope.launch {
            try {
                triggerCacheRefresh()

                val logContext = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                GarsavanLogger.debug("GarsavanAds", "Starting $adFormat load for $logContext")

                val loadEvent = if (isHoldout) {
                    // Only the holdout path uses the caller's ad unit id, the request id and an
                    // optional bid-floor override. The trial path passes just the ad unit id.
                    interstitialAdLoader.loadHoldout(adUnitId, configRepository.requestId, config?.overrideBidFloor)
                } else {
                    interstitialAdLoader.loadTrial(adUnitId)
                }

                // Logging only; delivery to the callback happens in handleLoadEvent.
                when (loadEvent) {
                    is LoadEvent.Success -> GarsavanLogger.info("GarsavanAds", "$adFormat load succeeded: ${loadEvent.garsavanAd}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn("GarsavanAds", "$adFormat load failed: ${loadEvent.garsavanAdError.message}")
                }

                handleLoadEvent(loadEvent, callbackHandler, callback)
            } catch (e: Exception) {
                GarsavanLogger.error("GarsavanAds", "Unexpected error loading $adFormat: ${e.message}", e)
                // Any exception thrown by the loader becomes a load failure with no ad unit id
                // attached. The message falls back to "Unexpected error" when the exception has
                // none.
                callbackHandler.post { callback.onAdLoadFailed(GarsavanAdError(e.message ?: "Unexpected error", null)) }
            }
        }

        // Stored after launch but still under the method lock, so a concurrent trial call for the
        // same format sees this job as active.
        if (!isHoldout) {
            loadJobs[loadKey] = loadJob
        }
    }

    override fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?, callback: GarsavanAdsShowCallback) {
        // The handler is created here on the calling thread before showAd runs.
        val callbackHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, callbackHandler, adUnitId, placement, customData, callback)
    }

    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormat = GarsavanAdFormatType.INTER
        val isHoldout = configRepository.isHoldout
        // Passes no tracking actions, so a readiness query is never recorded as a failed load or
        // show.
        if (checkAndHandleMediationInitializationError(adFormat, isHoldout) != null) return false
        // Trial users pass a null ad unit id and the adapter decides which ad is ready. Holdout
        // users check the exact unit they asked for.
        return fullscreenAdapter.isReady(adFormat, if (!isHoldout) null else adUnitId)
    }

    override fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        // Unlike load and show, the ad unit id is forwarded for both user groups.
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    override fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadRewarded(adUnitId, null, callback)
    }

    @Synchronized
    override fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormat = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        GarsavanLogger.info("GarsavanAds", "loadRewarded called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        val initError = checkAndHandleMediationInitializationError(adFormat, isHoldout, { format, message, outcome, holdout, mediator ->
            eventRepository.trackSequentialCallDueToInitializationError(format, message, outcome, holdout, mediator, consentSnapshotProvider())
        })
        if (initError != null) {
            GarsavanLogger.error("GarsavanAds", "loadRewarded failed due to initialization error: $initError")
            callback.onAdLoadFailed(GarsavanAdError(initError, if(isHoldout) adUnitId else null))
            return
        }

        val loadKey = makeLoadKey(adFormat)

        if (!isHoldout && loadJobs[loadKey]?.isActive == true) {
            GarsavanLogger.warn("GarsavanAds", "$adFormat ad loading already in progress, ignoring request")
            return
        }

        // Runs after the duplicate check, so a dropped rewarded request never starts a swap
        // preload either.
        preloadInterstitialForSwapIfNeeded(isHoldout)

        val callbackHandler = AndroidHandler.createHandler()
        val loadJob = scope.launch {
            try {
                triggerCacheRefresh()

                val logContext = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                GarsavanLogger.debug("GarsavanAds", "Starting $adFormat load for $logContext")

                val loadEvent = if (isHoldout) {
                    rewardedAdLoader.loadHoldout(adUnitId, configRepository.requestId, config?.overrideBidFloor)
                } else {
                    rewardedAdLoader.loadTrial(adUnitId)
                }

                when (loadEvent) {
                    is LoadEvent.Success -> GarsavanLogger.info("GarsavanAds", "$adFormat load succeeded: ${loadEvent.garsavanAd}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn("GarsavanAds", "$adFormat load failed: ${loadEvent.garsavanAdError.message}")
                }

                handleLoadEvent(loadEvent, callbackHandler, callback)
            } catch (e: Exception) {
                GarsavanLogger.error("GarsavanAds", "Unexpected error loading $adFormat: ${e.message}", e)
                callbackHandler.post { callback.onAdLoadFailed(GarsavanAdError(e.message ?: "Unexpected error", null)) }
            }
        }

        if (!isHoldout) {
            loadJobs[loadKey] = loadJob
        }
    }

    /**
     * Assigned only from preloadInterstitialForSwapIfNeeded, which is called only from the
     * synchronized loadRewarded.
     */
    private var interstitialSwapPreloadJob: Job? = null

    private fun preloadInterstitialForSwapIfNeeded(isHoldout: Boolean) {
        // Swapping applies only to trial users. Holdout users get exactly the formats they
        // request.
        if (isHoldout) return
        // Prevents stacking preloads: repeated rewarded loads start at most one interstitial
        // preload until the current one finishes.
        if (interstitialSwapPreloadJob?.isActive == true) return
        // A null strategy or a missing REWARD config counts as swapping being off.
        val config = configRepository.strategy?.configFor(GarsavanAdFormatType.REWARD)
        if (config?.swapRvInter == true) {
            GarsavanLogger.info(
                "GarsavanAds",
                "swapRvInter: preloading interstitial for potential rewarded-slot swap",
            )
            interstitialSwapPreloadJob = scope.launch {
                try {
                    // A trial load with a null ad unit id. Its result is discarded here and is
                    // kept by the loader for a possible later swap into the rewarded slot.
                    interstitialAdLoader.loadTrial(null)
                } catch (e: Exception) {
                    GarsavanLogger.warn(
                        "GarsavanAds",
                        "swapRvInter interstitial preload failed: ${e.message}",
                    )
                }
            }
        }
    }

    override fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?, callback: GarsavanAdsShowCallback) {
        val callbackHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.REWARD, callbackHandler, adUnitId, placement, customData, callback)
    }

    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormat = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        if (checkAndHandleMediationInitializationError(adFormat, isHoldout) != null) return false
        return fullscreenAdapter.isReady(adFormat, if (!isHoldout) null else adUnitId)
    }

    override fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    override fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    /**
     * Both outcomes are posted, never invoked directly, so callbacks run wherever the handler
     * delivers them rather than on the coroutine's thread. The when has no else branch, so a new
     * LoadEvent subtype must be handled here.
     */
    private fun handleLoadEvent(event: LoadEvent, handler: Handler, callback: GarsavanAdsLoadCallback) {
        when (event) {
            is LoadEvent.Success -> handler.post {
                callback.onAdLoadSuccess(event.garsavanAd)
            }

            is LoadEvent.NoFill -> handler.post {
                callback.onAdLoadFailed(
                    event.garsavanAdError
                )
            }
        }
    }

    private fun showAd(
        activity: Activity,
        format: GarsavanAdFormatType,
        handler: Handler,
        adUnitId: String,
        placement: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        val isHoldout = configRepository.isHoldout

        // Only the listeners action is passed, so a show attempted before initialization is
        // reported to listeners but not through the sequential-call tracking used by loads.
        val error = checkAndHandleMediationInitializationError(format, isHoldout, listenersAction = adShowFailedDueToInitErrorAction(eventRepository))
        if (error != null) {
            // Delivered synchronously with a placeholder ad, because no served ad exists when
            // mediation is not initialized.
            callback.onAdShowFailed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(error, if(isHoldout) adUnitId else null)
            )
            return
        }

        // The session is requested on the caller's thread before any coroutine runs. Only its
        // event flow is collected asynchronously. Holdout users show their own unit, while trial
        // users pass null.
        val showSession = fullscreenAdapter.show(
            adFormatType = format,
            activity = activity,
            adUnitId = if (isHoldout) adUnitId else null,
            placement = placement,
            customData = customData
        )

        scope.launch {
            // Launches its own coroutine, so it does not delay collection of the show events.
            triggerCacheRefresh()
            handleShowEvents(
                eventFlow = showSession.events,
                snapshot = showSession.servedAdSnapshot,
                handler = handler,
                callback = callback,
                format = format,
                isHoldoutGroup = isHoldout
            )
        }
    }

    private suspend fun handleShowEvents(
        eventFlow: Flow<ShowEvent>,
        snapshot: ServedAdSnapshot?,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        format: GarsavanAdFormatType,
        isHoldoutGroup: Boolean
    ) {
        // Suspends until the flow completes, so this coroutine lives as long as the show session
        // emits events. The collector receives this instance so it can report consumption back
        // through notifyAdConsumed.
        eventFlow.collect(
            showEventCollector(handler,this, callback, format, isHoldoutGroup, snapshot)
        )
    }

    private fun notifyAdShown(format: GarsavanAdFormatType) {
        // Re-reads the holdout flag at consumption time, not the value captured when the show
        // started.
        if (!configRepository.isHoldout) {
            when (format) {
                // Only the two fullscreen formats have loaders; any other format is ignored.
                GarsavanAdFormatType.INTER -> interstitialAdLoader.notifyShown()
                GarsavanAdFormatType.REWARD -> rewardedAdLoader.notifyShown()
                else -> Unit
            }
        }
    }

    /**
     * True when a REWARD-slot show actually served an interstitial creative.
     */
    private fun isSwappedInterstitial(format: GarsavanAdFormatType, internal: GarsavanAdInternal): Boolean =
            format == GarsavanAdFormatType.REWARD && internal.adFormat.equals("INTER", true)

    /**
     * A creative was consumed: notify its own slot's loader, and additionally the
     * interstitial loader when an interstitial was swapped into the rewarded slot.
     */
    internal fun notifyAdConsumed(format: GarsavanAdFormatType, internal: GarsavanAdInternal) {
        // Example: a trial REWARD show that served an "INTER" creative notifies the rewarded
        // loader here and the interstitial loader below, so both slots reload. For holdout users
        // this line does nothing, but the swap branch below still notifies the interstitial
        // loader.
        notifyAdShown(format)
        if (isSwappedInterstitial(format, internal)) {
            interstitialAdLoader.notifyShown()
        }
    }

    private fun checkAndHandleMediationInitializationError(
        adFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        analyticsAction: (suspend (String?, String?, InitOutcome?, Boolean, String?) -> Unit)? = null,
        listenersAction: (suspend (String?, String?, Boolean, String?) -> Unit)? = null
    ): String? {
        val message = "Mediation SDK is not initialized"
        // Comparing with true treats both a null state and false as "not initialized".
        if (mediationInitializer.initializationState.value != true) {
            // The two tracking coroutines are launched independently, so their order is not fixed
            // and both run after this method has already returned.
            scope.launch {
                mediationInitErrorLoad(
                    analyticsAction,
                    adFormat,
                    message,
                    this@GarsavanAdsImpl,
                    isHoldout
                )
            }
            scope.launch {
                mediationInitErrorShow(
                    listenersAction,
                    adFormat,
                    message,
                    this@GarsavanAdsImpl,
                    isHoldout
                )
            }
            // Callers only test this for non-null and use it as the error message. Returning null
            // means mediation is ready and the operation may proceed.
            return message
        }
        return null
    }

    companion object
}
