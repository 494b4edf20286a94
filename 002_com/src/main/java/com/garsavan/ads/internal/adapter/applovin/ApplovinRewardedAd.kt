/*
 * Wraps an AppLovin MAX rewarded ad so it can be used as a FullscreenAd. loadAd clears the
 * previous result, starts an SDK load and suspends until the shared ApplovinCallbacks object
 * writes a non-null value into _loadState. The same callbacks record ad and error info in volatile
 * fields, which the getters read. They also push display, click, reward, hide and revenue events
 * into showFlow through an unconfined scope. When an expired ad's automatic reload fails after a
 * load result already exists, invalidationCount is bumped so observers can drop this ad.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger

import java.util.Locale

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * adProvider creates the SDK ad and defaults to MaxRewardedAd.getInstance. overrideBidFloorKey is
 * the extra-parameter key used to send overrideBidFloor on each load.
 */
internal class ApplovinRewardedAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val adProvider: () -> MaxRewardedAd = { MaxRewardedAd.getInstance(adUnitId, context) },
) : FullscreenAd {
    // Written from SDK callbacks and read by the getters below, so it is volatile. loadAd resets
    // it to null.
    @Volatile private var maxAdInfo: MaxAd? = null
    @Volatile private var maxAdLoadErrorInfo: MaxError? = null
    @Volatile private var maxAdShowErrorInfo: MaxError? = null
    override val requestId: String
        get() = _requestId
    override val adLoadId: String
        get() = _adLoadId
    override val revenue: Double?
        get() = maxAdInfo?.revenue
    override val networkName: String?
        get() = maxAdInfo?.networkName
    override val placementTag: String?
        get() = maxAdInfo?.placement
    override val adFormat: String
        get() = adFormatType.name
    override val creativeId: String?
        get() = maxAdInfo?.creativeId
    // Uses the success latency when there is one, else the latency of the last load error.
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis
    // Blank strings are reported as null, the same as a missing value.
    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.takeIf { it.isNotBlank() }
    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.takeIf { it.isNotBlank() }
    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()
    override val isReady: Boolean
        get() = ad.isReady
    // For example, message "No fill" with a latency of 1500 ms gives "No fill. Latency 1.5s".
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}" }
    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message
    @Volatile override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    @VisibleForTesting
    val loadShowCallback: MaxRewardedAdListener = ApplovinCallbacks()

    @VisibleForTesting
    val revenueCallback: MaxAdRevenueListener = loadShowCallback as MaxAdRevenueListener

    private val adFormatType = GarsavanAdFormatType.REWARD
    // Has no replay or buffer, so events emitted while nothing is collecting are not kept.
    internal val showFlow = MutableSharedFlow<ShowEvent>()
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    // Created and wired on first access, which can come from isReady or toString as well as
    // loadAd. The extra parameters below are set only once, at creation.
    private val ad: MaxRewardedAd by lazy {
        adProvider().also { rewardedAd ->
            rewardedAd.setListener(loadShowCallback)
            rewardedAd.setRevenueListener(revenueCallback)
            // Called when the SDK swaps an expired ad for a freshly loaded one, so revenue,
            // network and the other getters then describe the new ad.
            rewardedAd.setExpirationListener { oldAd, newAd ->
                GarsavanLogger.info(
                    TAG,
                    "onExpiredAdReloaded: ${rewardedAd.adUnitId} (revenue ${oldAd.revenue} -> ${newAd.revenue})"
                )
                maxAdInfo = newAd
            }
            if (disableAutoRetry) {
                rewardedAd.setExtraParameter("disable_auto_retries", "true")
            }
            if (disableBackToBack) {
                rewardedAd.setExtraParameter("disable_back_to_back", "true")
            }
            reviewReporter?.let { reporter ->
                rewardedAd.setAdReviewListener(MaxAdReviewListener { creativeId, maxAd ->
                    reporter.report(creativeId, maxAd.toGarsavanAdInternal(requestId, adLoadId))
                })
            }
        }
    }
    // null means a load is pending, true means loaded and false means failed. loadAd waits for the
    // first non-null value.
    private val _loadState = MutableStateFlow<Boolean?>(null)
    // With the unconfined dispatcher, each emit starts on the SDK callback's thread and runs until
    // its first suspension.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    private var _requestId: String = ""
    private var _adLoadId: String = ""

    // Only stores the values. They take effect on the next loadAd and in the log lines.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // The resets must happen before ad.loadAd(), or a result left over from the last load
        // would satisfy the wait at once.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId

        if (overrideBidFloorKey != null && overrideBidFloor != null) {
            GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} (${overrideBidFloorKey}=$overrideBidFloor)")
            // Locale.ROOT keeps a dot as the decimal sign. For example, 1.234 is sent as "1.23"
            // and 0.5 as "0.50".
            ad.setExtraParameter(overrideBidFloorKey, String.format(Locale.ROOT, "%.2f", overrideBidFloor))
        }

        ad.loadAd()
        // Suspends until onAdLoaded or onAdLoadFailed sets a value. Cancelling the calling
        // coroutine ends the wait.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Events come back later through the callbacks, so the caller has to be collecting the
        // returned flow before they are emitted to see them.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // Once the scope is cancelled, the callbacks still update the fields, but their launched
        // emits no longer run.
        scope.cancel()
    }

    override fun setExtraParameter(key: String, value: String?) {
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun toString(): String {
        return "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue, " +
            "networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    // For example, overrideBidFloor 1.5 gives "overrideBidFloor=1.5". A null override with
    // bidFloor 0.8 gives "bidFloor=0.8".
    private fun getBidFloorInfo() = overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=$bidFloor"

    // An inner class, so it writes the outer ad's fields and flows directly.
    inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId (${getBidFloorInfo()})")
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            maxAdLoadErrorInfo = error
            // A failure after a load result means the automatic reload of an expired ad failed
            val wasLoaded = _loadState.value != null
            _loadState.value = false
            // For example, a first load succeeds and sets true. A later failure finds true, so
            // invalidationCount goes from 0 to 1. A failure during the first load finds null and
            // does not count.
            if (wasLoaded) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            maxAdShowErrorInfo = error
            // Here the parameter `ad` (a MaxAd) hides the outer `ad` property, so the event is
            // built from the ad that failed to display.
            scope.launch { showFlow.emit(ShowEvent.Failed(ad.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor), error.toGarsavanAdError(adUnitId))) }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId (${getBidFloorInfo()})")
            maxAdInfo = maxAd
            scope.launch { showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId (${getBidFloorInfo()})")
            scope.launch { showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        /**
         * The parameter `ad` again hides the outer property. The MaxReward details are not put
         * into the event.
         */
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            GarsavanLogger.info(TAG, "onUserRewarded: $adUnitId (${getBidFloorInfo()})")
            scope.launch { showFlow.emit(ShowEvent.Reward(ad.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId (${getBidFloorInfo()})")
            scope.launch { showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId (${getBidFloorInfo()}), revenue=${maxAd.revenue}")
            // Revenue events share showFlow with the display events, so a collector of showAd's
            // flow receives them as well.
            scope.launch { showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }
    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }
}
