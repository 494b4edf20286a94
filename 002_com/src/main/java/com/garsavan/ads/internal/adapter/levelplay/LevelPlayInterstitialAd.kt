/*
 * Wraps a LevelPlay interstitial in the FullscreenAd contract. The SDK ad is built lazily, with
 * one listener whose callbacks store ad info and errors. loadAd suspends until that listener
 * reports success or failure through a nullable StateFlow. showAd attaches an impression listener
 * and returns a shared flow that receives the display, click, close, failure and revenue callbacks
 * as ShowEvents. Call loadAd before showAd. destroy detaches the impression listener and cancels
 * the scope, after which no events are emitted.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.content.Context

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd as UnityInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * LevelPlay implementation of FullscreenAd for interstitial ads.
 */
internal class LevelPlayInterstitialAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> UnityInterstitialAd = {
        if (overrideBidFloor != null) {
            // Uses the overrideBidFloor passed to the constructor, so later updateBidFloor calls
            // do not change the SDK config.
            val adConfig = UnityInterstitialAd.Config.Builder()
                .setBidFloor(overrideBidFloor)
                .build()
            UnityInterstitialAd(adUnitId, adConfig)
        } else {
            UnityInterstitialAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::addImpressionDataListener,
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::removeImpressionDataListener,
) : FullscreenAd {
    // Written by the load, display, close and info-change callbacks, read by the getters below,
    // and cleared at the start of each loadAd.
    @Volatile
    private var adInfo: LevelPlayAdInfo? = null

    @Volatile
    private var loadError: LevelPlayAdError? = null

    @Volatile
    private var showError: LevelPlayAdError? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    private val adFormatType = GarsavanAdFormatType.INTER

    // Has no replay and no buffer. An event emitted while nobody collects is dropped, and with
    // collectors present, emit waits until each has received it.
    private val showFlow = MutableSharedFlow<ShowEvent>()
    // The unconfined dispatcher runs each launched emit on the SDK callback's own thread until its
    // first suspension.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    // Holds null while a load is pending, true after onAdLoaded and false after onAdLoadFailed.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Starts at 0 and is never changed here, since only the read-only view is kept.
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    // Both ids are replaced on each loadAd and copied into every event built from ad info.
    internal var _requestId: String = ""
    internal var _adLoadId: String = ""

    // Created lazily on first access; the listener is attached once the ad exists
    private val interstitialAd: UnityInterstitialAd by lazy {
        // Runs once on first access, so the listener is attached only once and the ad keeps the
        // config from the first build.
        val ad = adProvider()
        ad.setListener(createListener())
        ad
    }

    // Only stores the values, which later events report as overrideBidFloor. An ad that already
    // exists keeps its config.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Only handle events for this specific ad unit
            if (impressionData.mediationAdUnitId != adUnitId) return

            // Detaches itself after the first impression for this ad unit, so each show yields at
            // most one Revenue event.
            removeImpressionListener(this)

            // The SDK callback cannot suspend, so the emit runs in a coroutine on the ad's scope.
            scope.launch {
                showFlow.emit(ShowEvent.Revenue(impressionData.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
            }
        }
    }

    override val revenue: Double?
        get() = adInfo?.revenue

    override val networkName: String?
        get() = adInfo?.adNetwork

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = adInfo?.creativeId

    // A blank precision string is reported as null.
    override val revenuePrecision: String?
        get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    // Reading this creates the SDK ad if it does not exist yet.
    override val isReady: Boolean
        get() = interstitialAd.isAdReady()

    override val loadErrorMsg: String?
        get() = loadError?.errorMessage

    override val showErrorMsg: String?
        get() = showError?.errorMessage

    override val requestId: String
        get() = _requestId

    override val adLoadId: String
        get() = _adLoadId

    override val latency: Long?
        get() = null

    override val networkPlacement: String?
        get() = null

    override val placementTag: String?
        get() = null

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = null

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
    ): Boolean {
        // Clearing the state first makes first() wait for this load. For example, if a previous
        // load left true, first() would return true at once without the reset.
        _loadState.value = null
        adInfo = null
        loadError = null
        showError = null
        _requestId = requestId
        _adLoadId = adLoadId
        interstitialAd.loadAd()
        // Suspends until a load callback sets true or false. If neither callback fires, the call
        // waits until the caller cancels it.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // The impression listener is attached just before showing so it catches the impression of
        // this show. It is detached on that impression, on close, on a failed display, or in destroy.
        addImpressionListener(impressionDataListener)
        // placementId goes to the SDK unchanged, and customData is not passed on.
        interstitialAd.showAd(activity, placementId)
        // Each call returns a view of the same flow, so a collector from an earlier show also sees
        // later events.
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        // Once the scope is cancelled, launches from later callbacks do not run, so no more events
        // reach showFlow.
        scope.cancel()
    }

    override fun toString(): String {
        // Reads isReady, which creates the SDK ad if it does not exist yet.
        return "LevelPlayInterstitialAd(adUnitId='$adUnitId', " +
            "revenue=$revenue, " +
            "networkName='$networkName', " +
            "adFormat='$adFormat', " +
            "isReady=$isReady)"
    }

    private fun createListener(): LevelPlayInterstitialAdListener {
        return object : LevelPlayInterstitialAdListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                this@LevelPlayInterstitialAd.adInfo = adInfo
                adInfo.notifyCountry(onCountryReceived)
                // adInfo is stored before the state becomes true, so a resumed loadAd caller sees
                // its revenue and network values.
                _loadState.value = true
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                loadError = error
                _loadState.value = false
            }

            override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                this@LevelPlayInterstitialAd.adInfo = adInfo
                scope.launch {
                    showFlow.emit(ShowEvent.Success(adInfo.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
                }
            }

            override fun onAdDisplayFailed(
                error: LevelPlayAdError,
                adInfo: LevelPlayAdInfo,
            ) {
                showError = error
                // Detaches the impression listener here, because no impression follows a failed
                // display.
                removeImpressionListener(impressionDataListener)
                scope.launch {
                    showFlow.emit(ShowEvent.Failed(adInfo.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor), error.toGarsavanAdError(adUnitId)))
                }
            }

            override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                scope.launch {
                    showFlow.emit(ShowEvent.Clicked(adInfo.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
                }
            }

            override fun onAdClosed(adInfo: LevelPlayAdInfo) {
                this@LevelPlayInterstitialAd.adInfo = adInfo
                // Detaches the impression listener on close, in case no impression for this ad
                // unit arrived.
                removeImpressionListener(impressionDataListener)
                scope.launch {
                    showFlow.emit(ShowEvent.Hidden(adInfo.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
                }
            }

            /**
             * Only refreshes the stored info and emits no event.
             */
            override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
                this@LevelPlayInterstitialAd.adInfo = adInfo
            }
        }
    }

    // No-op for LevelPlay
    override fun setExtraParameter(
        key: String,
        value: String?,
    ) {}

    // Also a no-op for LevelPlay.
    override fun setLocalExtraParameter(
        key: String,
        value: Any?,
    ) {}

    companion object {
        private const val TAG = "LevelPlayInterstitialAd"
    }
}
