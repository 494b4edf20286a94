/*
 * Wraps a LevelPlay rewarded ad behind the FullscreenAd interface and turns the SDK's listener
 * callbacks into a suspending load and a flow of show events. loadAd clears the per-load state,
 * starts the SDK load and suspends until the listener writes true or false into _loadState. showAd
 * registers an impression listener and returns showFlow. Listener callbacks emit Success, Failed,
 * Clicked, Reward, Hidden and Revenue events onto that flow, each stamped with the current request
 * and load ids. destroy unregisters the impression listener and cancels the scope that does the
 * emitting.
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
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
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

internal class LevelPlayRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> com.unity3d.mediation.rewarded.LevelPlayRewardedAd = {
        if (overrideBidFloor != null) {
            // With an override floor such as 0.5, the SDK object is built with a Config that
            // carries that floor; without one it uses the plain constructor.
            val config = com.unity3d.mediation.rewarded.LevelPlayRewardedAd.Config.Builder()
                .setBidFloor(overrideBidFloor)
                .build()
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId, config)
        } else {
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = { LevelPlay.addImpressionDataListener(it) },
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = { LevelPlay.removeImpressionDataListener(it) },
) : FullscreenAd {

    companion object {
        private const val TAG = "LevelPlayRewardedAd"
    }

    // Set on load, display, close and info change, and read by the revenue, network and creative
    // getters below.
    @Volatile private var adInfo: LevelPlayAdInfo? = null
    @Volatile private var loadError: LevelPlayAdError? = null
    @Volatile private var showError: LevelPlayAdError? = null
    @Volatile override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    private val adFormatType = GarsavanAdFormatType.REWARD

    // Has no replay and no buffer, so an event emitted while nothing collects is dropped.
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    // Unconfined, so each launched emit starts at once on the SDK callback thread and runs until
    // its first suspension.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    // Null means a load is pending; the listener sets true on success and false on failure.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Starts at 0 and is never changed by this class.
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    // Written by loadAd and copied into every emitted event and revenue record.
    var _requestId: String = ""
    var _adLoadId: String = ""

    // Created on first access, whether from isReady, loadAd, showAd or toString, so adProvider
    // runs once and the listener is attached before any load or show.
    private val rewardedAd by lazy {
        adProvider().also { it.setListener(createListener()) }
    }

    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // The LevelPlay impression listener is global, so records for other ad units are
            // ignored. Removing it after the first match gives at most one Revenue event per show.
            if (impressionData.mediationAdUnitId != adUnitId) return
            removeImpressionListener(this)
            scope.launch {
                showFlow.emit(ShowEvent.Revenue(impressionData.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
            }
        }
    }

    override val revenue: Double? get() = adInfo?.revenue
    override val networkName: String? get() = adInfo?.adNetwork
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = adInfo?.creativeId
    // A blank precision string is reported as null.
    override val revenuePrecision: String? get() = adInfo?.precision?.ifBlank { null }
    override val latency: Long? get() = null
    override val networkPlacement: String? get() = null

    override val isReady: Boolean get() = rewardedAd.isAdReady

    override val placementTag: String? get() = null
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null
    override val loadErrorMsg: String? get() = loadError?.errorMessage
    override val showErrorMsg: String? get() = showError?.errorMessage
    override val requestId: String get() = _requestId
    override val adLoadId: String get() = _adLoadId

    override fun setExtraParameter(key: String, value: String?) { /* No-op */ }
    override fun setLocalExtraParameter(key: String, value: Any?) { /* No-op */ }

    // Only stores the values; an SDK object that already exists keeps the config it was built
    // with.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    // The state is reset before the load so that the wait below sees only this load's result and
    // not an earlier true or false. Stale error messages are cleared for the same reason.
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        _loadState.value = null
        adInfo = null
        loadError = null
        showError = null
        _requestId = requestId
        _adLoadId = adLoadId
        rewardedAd.loadAd()
        // Suspends with no timeout until a load callback sets a non-null value.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Added on each show. It is removed on the first matching impression, on close, on a
        // failed display, or on destroy.
        addImpressionListener(impressionDataListener)
        rewardedAd.showAd(activity, placementId)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        // After cancelling, later listener callbacks no longer emit onto showFlow.
        scope.cancel()
    }

    override fun toString(): String {
        return "LevelPlayRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', " +
                "adFormat='$adFormat', isReady=$isReady)"
    }

    private fun createListener() = object : LevelPlayRewardedAdListener {

        override fun onAdLoaded(info: LevelPlayAdInfo) {
            adInfo = info
            // Runs before _loadState is set, so the country callback fires before loadAd resumes.
            info.notifyCountry(onCountryReceived)
            _loadState.value = true
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            loadError = error
            _loadState.value = false
        }

        override fun onAdDisplayed(info: LevelPlayAdInfo) {
            adInfo = info
            scope.launch {
                showFlow.emit(ShowEvent.Success(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
            }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
            showError = error
            // Nothing will be displayed, so the impression listener added in showAd is removed
            // here.
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(ShowEvent.Failed(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor), error.toGarsavanAdError(adUnitId)))
            }
        }

        override fun onAdClicked(info: LevelPlayAdInfo) {
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
            }
        }

        // The event is built from the ad info alone; the reward argument is not passed on.
        override fun onAdRewarded(reward: LevelPlayReward, info: LevelPlayAdInfo) {
            scope.launch {
                showFlow.emit(ShowEvent.Reward(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
            }
        }

        override fun onAdClosed(info: LevelPlayAdInfo) {
            adInfo = info
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor)))
            }
        }

        // Only refreshes the stored info; no event is emitted.
        override fun onAdInfoChanged(info: LevelPlayAdInfo) {
            adInfo = info
        }
    }
}
