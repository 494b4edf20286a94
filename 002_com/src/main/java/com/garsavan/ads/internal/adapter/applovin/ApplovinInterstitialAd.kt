/*
 * Wraps an AppLovin MAX interstitial as a FullscreenAd. loadAd clears the per-request state, may
 * set a request-level bid floor, starts the SDK load and then suspends until a listener callback
 * writes true or false into a state flow. Display, click, hide and revenue callbacks become
 * ShowEvent values, emitted from an unconfined coroutine scope onto a shared flow that showAd
 * returns; because that flow keeps no replay, events emitted while nothing collects are dropped.
 * The MAX ad is created lazily on first access, with its listeners attached at that moment. The
 * last MaxAd or MaxError seen by the callbacks backs the metadata getters.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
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
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The adProvider lambda is invoked once, through the lazy delegate, so each instance wraps a
 * single MAX ad for its whole life.
 */
internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val adProvider: () -> MaxInterstitialAd = { MaxInterstitialAd(adUnitId, context) },
) : FullscreenAd {
    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }

    // Applovin granular error information.
    // Internal state so that public access remains immutable.
    @Volatile private var maxAdInfo: MaxAd? = null
    // Kept so that latency and loadErrorMsg can still report details after a failed load.
    @Volatile private var maxAdLoadErrorInfo: MaxError? = null
    // Set only by onAdDisplayFailed and read by showErrorMsg.
    @Volatile private var maxAdShowErrorInfo: MaxError? = null
    @Volatile override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    // One object implements both listener interfaces, so the load/show listener and the revenue
    // listener are the same instance.
    private inner class ApplovinCallbacks : MaxAdListener, MaxAdRevenueListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId ($bidFloorInfo)")
            maxAdInfo = maxAd
            // Setting a non-null value here ends the wait at the end of loadAd, which then returns
            // true.
            _loadState.value = true
        }

        override fun onAdLoadFailed(
            adUnitId: String,
            error: MaxError,
        ) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdLoadErrorInfo = error
            // A state already set before this failure means the failure comes from an expired-ad reload.
            val isExpiredAdReload = _loadState.value != null
            _loadState.value = false

            if (isExpiredAdReload) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                // loadAd resets the state to null, so a failure during a normal load never counts.
                // Only a failure after an earlier result does: a load that succeeded and then
                // failed to reload takes the counter from 0 to 1.
                _invalidationCount.update { it + 1 }
            }
        }
        override fun onAdDisplayFailed(
            maxAd: MaxAd,
            error: MaxError,
        ) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdShowErrorInfo = error
            // Callbacks are not suspend functions, so the emit runs in a launched coroutine. With
            // the unconfined dispatcher it starts on the callback's thread.
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        adInternal =
                            maxAd.toGarsavanAdInternal(
                                requestId,
                                adLoadId,
                                revenueOverride = overrideBidFloor,
                            ),
                        error = error.toGarsavanAdError(adUnitId),
                    ),
                )
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId ($bidFloorInfo)")

            // Refreshes the metadata so that the getters describe the ad actually shown.
            maxAdInfo = maxAd

            scope.launch { showFlow.emit(ShowEvent.Success(adInternal = maxAd.toGarsavanAdInternal(requestId, adLoadId, revenueOverride = overrideBidFloor))) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId ($bidFloorInfo)")

            scope.launch { showFlow.emit(ShowEvent.Clicked(adInternal = maxAd.toGarsavanAdInternal(requestId, adLoadId, revenueOverride = overrideBidFloor))) }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId ($bidFloorInfo)")

            scope.launch { showFlow.emit(ShowEvent.Hidden(adInternal = maxAd.toGarsavanAdInternal(requestId, adLoadId, revenueOverride = overrideBidFloor))) }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId ($bidFloorInfo), revenue=${maxAd.revenue}")

            scope.launch { showFlow.emit(ShowEvent.Revenue(adInternal = maxAd.toGarsavanAdInternal(requestId, adLoadId, revenueOverride = overrideBidFloor))) }
        }
    }

    @VisibleForTesting val loadShowCallback: MaxAdListener = ApplovinCallbacks()

    // The cast cannot fail, because ApplovinCallbacks implements MaxAdRevenueListener.
    @VisibleForTesting val revenueCallback: MaxAdRevenueListener = loadShowCallback as MaxAdRevenueListener

    override val revenue: Double? get() = maxAdInfo?.revenue

    override val networkName: String? get() = maxAdInfo?.networkName

    override val placementTag: String? get() = maxAdInfo?.placement

    override val adFormat: String get() = adFormatType.name

    override val creativeId: String? get() = maxAdInfo?.creativeId

    // A loaded ad's latency wins. After a failure, maxAdInfo is null and the error's latency is
    // used instead.
    override val latency: Long? get() =
        if (maxAdInfo != null) {
            maxAdInfo?.requestLatencyMillis
        } else {
            maxAdLoadErrorInfo?.requestLatencyMillis
        }

    // A blank placement string is reported as null, the same as a missing one.
    override val networkPlacement: String? get() = maxAdInfo?.networkPlacement.takeUnless { it.isNullOrBlank() }

    override val revenuePrecision: String? get() = maxAdInfo?.revenuePrecision.takeUnless { it.isNullOrBlank() }

    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    // Reading this creates the MAX ad if no earlier access has done so.
    override val isReady: Boolean get() = ad.isReady

    // For example, an error with message "No fill" and 1500 ms of latency yields "No fill. Latency
    // 1.5s".
    override val loadErrorMsg: String? get() =
        maxAdLoadErrorInfo?.run {
            "$message. Latency ${requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }

    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message

    // The new floors take effect on the next loadAd and appear in later log lines.
    override fun updateBidFloor(
        bidFloor: Double,
        overrideBidFloor: Double?,
    ) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override val adLoadId: String get() = _adLoadId

    override val requestId: String get() = _requestId

    private val adFormatType = GarsavanAdFormatType.INTER
    private val showFlow = MutableSharedFlow<ShowEvent>()
    // null means a load is pending, true means loaded and false means failed.
    private val _loadState = MutableStateFlow<Boolean?>(null)
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount = _invalidationCount.asStateFlow()
    // This ensures the ad is only created when first accessed
    private val adDelegate = lazy {
        adProvider().apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            // An expired ad that reloads successfully only swaps the metadata source; the load
            // state is left untouched.
            setExpirationListener { expiredAd, newAd ->
                GarsavanLogger.info(TAG, "onExpiredAdReloaded: $adUnitId (revenue ${expiredAd.revenue} -> ${newAd.revenue})")
                maxAdInfo = newAd
            }
            // These extras are applied only once, when the ad is created, so changing the flags
            // afterwards has no effect.
            if (disableAutoRetry) setExtraParameter("disable_auto_retries", "true")
            if (disableBackToBack) setExtraParameter("disable_back_to_back", "true")

            // Reports carry whatever request and load ids are current when the review callback
            // fires.
            reviewReporter?.let { reporter ->
                setAdReviewListener { creativeId, maxAd ->
                    reporter.report(creativeId, maxAd.toGarsavanAdInternal(requestId, adLoadId))
                }
            }
        }
    }
    private val ad: MaxInterstitialAd by adDelegate

    // This scope is cancelled only in destroy; after that, later callbacks launch nothing and no
    // events are emitted.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    // Both ids stay empty until the first loadAd, so events from before that carry empty ids.
    private var _requestId: String = ""
    private var _adLoadId: String = ""

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
    ): Boolean {
        // Reset the data when a new load request is received.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null

        _requestId = requestId
        _adLoadId = adLoadId
        // The price is sent only when both an override price and a key are set. Locale.ROOT keeps
        // a dot as the decimal separator, so 1.5 becomes "1.50".
        overrideBidFloor?.let { overridePrice ->
            overrideBidFloorKey?.let {
                GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} (${overrideBidFloorKey}=$overridePrice)")
                val overridePriceString = String.format(Locale.ROOT, "%.2f", overridePrice)
                ad.setExtraParameter(it, overridePriceString)
            }
        }
        ad.loadAd()
        // Suspends until onAdLoaded or onAdLoadFailed sets the state. Because the state was
        // cleared at the start of this call, an earlier request's result is never returned.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // Every show returns the same shared flow, so a collector may also see events that belong
        // to later shows.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // An ad created by a load or show is destroyed with its listeners; none is created here.
        if (adDelegate.isInitialized()) ad.destroy()
        // Cancelled after the ad is destroyed, so any callbacks still arriving launch nothing.
        scope.cancel()
    }

    override fun setExtraParameter(
        key: String,
        value: String?,
    ) {
        // The ad is created here if nothing has accessed it yet, so extras set before the first
        // load are applied to that ad.
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(
        key: String,
        value: Any?,
    ) {
        ad.setLocalExtraParameter(key, value)
    }

    // isReady accesses the ad, so calling toString also creates the MAX ad.
    override fun toString(): String = "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"

    // The override floor is shown when one is set; otherwise the regular bid floor is shown.
    private val bidFloorInfo: String
        get() =
            overrideBidFloor?.let {
                "overrideBidFloor=$it"
            } ?: "bidFloor=$bidFloor"
}
