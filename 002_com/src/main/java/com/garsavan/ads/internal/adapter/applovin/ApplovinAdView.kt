package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdFormatType.BANNER
import com.garsavan.ads.GarsavanAdFormatType.MREC
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplovinAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val isAdaptive: Boolean,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val applovinAdViewProvider: (adUnitId: String, adaptiveWidthConfig: Any?) -> MaxAdView =
        { id, config ->
            val maxAdFormat = when (adFormat) {
                BANNER -> MaxAdFormat.BANNER
                MREC -> MaxAdFormat.MREC
                else -> error("Unsupported ad format: $adFormat")
            }
            if (config == null) {
                // Without a config the standard three-argument constructor is used.
                MaxAdView(id, maxAdFormat, context)
            } else {
                // The MaxAdViewConfiguration constructor overload only exists in
                // AppLovin MAX 13.2.0+, so it is resolved reflectively.
                MaxAdView::class.java.getConstructor(
                    String::class.java,
                    MaxAdFormat::class.java,
                    MaxAdViewConfiguration::class.java,
                ).newInstance(id, maxAdFormat, config)
            }
        },
    // Builds the width-override configuration, or returns null when it
    // can't be built. Injectable so callers can replace the resolution.
    private val adaptiveWidthConfigBuilder: (adaptiveWidthDp: Int) -> Any? =
        { adaptiveWidthDp -> buildAdaptiveWidthConfig(adaptiveWidthDp) },
) : GarsavanAdView(context) {

    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null

    // Width override in dp for adaptive banners; null when unset.
    @Volatile
    private var adaptiveWidthDpOverride: Int? = null

    // Abstract members from GarsavanAdView.
    override fun load() = load(AndroidHandler.createHandler())
    override fun destroy() {
        scope.launch {
            // Listeners are detached first so callbacks arriving during teardown don't reach the
            // tracker or the host listener.
            maxAdView?.run {
                setListener(null)
                setRevenueListener(null)
                setAdReviewListener(null)
                destroy()
                this@ApplovinAdView.removeView(this)
                maxAdView = null
            }
        }
    }

    override fun setAdaptiveWidthOverride(adaptiveWidthDp: Int?) {
        // Zero or negative widths clear the override. It takes effect only when the next load()
        // creates a new view.
        adaptiveWidthDpOverride = adaptiveWidthDp?.takeIf { it > 0 }
    }
    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        scope.launch {
            this@ApplovinAdView.listener = callback
        }
    }

    override fun setCustomData(value: String?) {
        scope.launch {
            customData = value
            // Stored for future views and applied to the current one if it exists.
            maxAdView?.setCustomData(value)
        }
    }

    override fun setPlacement(placement: String?) {
        // Only stored here; it reaches a MaxAdView when load() creates one, so a change applies
        // from the next load.
        this.placement = placement
    }

    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch {
            extraParameters[key] = value
            maxAdView?.setExtraParameter(key, value)
        }
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch {
            localExtraParameters[key] = value
            maxAdView?.setLocalExtraParameter(key, value)
        }
    }

    override fun startAutoRefresh() {
        scope.launch {
            // Before the first load() or after destroy() this is a no-op apart from the warning.
            if (maxAdView == null) {
                GarsavanLogger.warn(TAG, "startAutoRefresh called but maxAdView is null")
                return@launch
            }
            maxAdView?.startAutoRefresh()
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            if (maxAdView == null) {
                GarsavanLogger.warn(TAG, "stopAutoRefresh called but maxAdView is null")
                return@launch
            }
            // Asks AppLovin to pause auto-refresh immediately.
            maxAdView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            maxAdView?.stopAutoRefresh()
        }
    }

    // All state changes run as coroutines on the main dispatcher, which keeps the unsynchronized
    // maps and maxAdView on one thread.
    private val scope = CoroutineScope(DispatcherProvider().main)
    private val formatLabel: String = if (adFormat == MREC) "MREC" else "Banner"

    /** Tracks stored extra parameters so they can be applied when the
     * `maxAdView` is created inside the load coroutine. */
    private val extraParameters: MutableMap<String, String?> = mutableMapOf()
    private val localExtraParameters: MutableMap<String, Any?> = mutableMapOf()
    private var customData: String? = null

    @Volatile
    private var placement: String? = null

    /**
     * The underlying AppLovin MAX ad view, created inside the load coroutine.
     */
    @VisibleForTesting
    var maxAdView: MaxAdView? = null

    @Volatile
    private var pendingConsent: ConsentSnapshot = ConsentSnapshot()

    @Volatile
    private var servedConsent: ConsentSnapshot = ConsentSnapshot()

    companion object {
        private const val TAG = "ApplovinAdView"

        // Reflectively builds the width-override config, or null when any
        // of the reflective calls fails (e.g. AppLovin MAX < 13.2.0).
        internal fun buildAdaptiveWidthConfig(adaptiveWidthDp: Int): Any? = runCatching {
            // Loads the AdaptiveType class before the reflective calls.
            MaxAdViewConfiguration.AdaptiveType.NONE
            // Resolved by name through valueOf so the enum constant is looked up at runtime.
            val anchored = MaxAdViewConfiguration.AdaptiveType::class.java
                .getMethod("valueOf", String::class.java).invoke(null, "ANCHORED")
            val builder = MaxAdViewConfiguration::class.java.getMethod("builder").invoke(null)
            val builderClass = MaxAdViewConfiguration.Builder::class.java
            builderClass.getMethod(
                "setAdaptiveType", MaxAdViewConfiguration.AdaptiveType::class.java
            ).invoke(builder, anchored)
            builderClass.getMethod("setAdaptiveWidth", Int::class.javaPrimitiveType)
                .invoke(builder, adaptiveWidthDp)
            // Any exception in this chain makes runCatching return null, and the caller falls back
            // to the extra-parameter path.
            builderClass.getMethod("build").invoke(builder)
        }.getOrNull()
    }

    private fun load(handler: Handler) {
        scope.launch {
            // One id per load() call; it is passed as both identifiers for every event of this
            // view instance.
            val adLoadId = uniqueIdGenerator.invoke()
            pendingConsent = consentSnapshotProvider()
            // Destroy any existing ad view before creating a new one.
            maxAdView?.run {
                destroy()
                this@ApplovinAdView.removeView(this)
                maxAdView = null
            }
            val adView = createMaxAdView(adUnitId)
            maxAdView = adView

            adView.setPlacement(placement)
            adView.setListener(createAdListener(adLoadId, handler))

            // Declare listeners for impression-level ad revenue.
            adView.setRevenueListener { maxAd ->
                val garsavanAdInternal = maxAd.toGarsavanAdInternal(adLoadId, adLoadId)
                // Tracked with servedConsent, the snapshot from when the current fill loaded, not
                // pendingConsent.
                eventTracker.trackRevenue(garsavanAdInternal, servedConsent)
                GarsavanAds.deliverRevenue(handler) {
                    listener?.onAdRevenuePaid(garsavanAdInternal.toGarsavanAd())
                }
            }
            reviewReporter?.let { reporter ->
                adView.setAdReviewListener { impressionId, maxAd ->
                    reporter.report(
                        impressionId,
                        maxAd.toGarsavanAdInternal(adLoadId, adLoadId),
                    )
                }
            }

            // Transparent background so the host app can control colors/radius.
            adView.setBackgroundColor(Color.TRANSPARENT)

            // Apply stored parameters set before load() was called.
            extraParameters.forEach { (key, value) -> adView.setExtraParameter(key, value) }
            // Values set before load() are replayed here. Setters called later also write through
            // to the live view, so the maps mirror it.
            localExtraParameters.forEach { (key, value) -> adView.setLocalExtraParameter(key, value) }
            customData?.let { adView.setCustomData(it) }

            // The width-override config is passed to the MaxAdView at
            // construction, so the view is created before loadAd().
            adView.loadAd()

            // Attached after loadAd() at full width, with height following the ad content.
            addView(
                adView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    private fun createAdListener(adLoadId: String, handler: Handler): MaxAdViewAdListener {
        return object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                // New fill: re-arm the display de-dupe (see guard below).
                displayReportedForFill = false
                val garsavanAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                // The consent captured when this load started becomes the served consent for this
                // fill, so revenue events for it use the consent in force at request time.
                val snapshot = pendingConsent
                servedConsent = snapshot
                eventTracker.trackLoadSuccess(garsavanAd, snapshot)
                // Pre-capture consent for the next load.
                pendingConsent = consentSnapshotProvider()
                handler.post {
                    // Host callbacks are posted to the handler passed into load(), not run on the
                    // thread AppLovin uses.
                    listener?.onAdLoadSuccess(garsavanAd.toGarsavanAd())
                }
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                val errorMessage =
                    "$formatLabel ad load failed: ${error.message}"
                // Failures are attributed to the consent captured for the attempt that just
                // failed.
                eventTracker.trackLoadFailed(
                    adUnitId, adLoadId, errorMessage, pendingConsent,
                    error.requestLatencyMillis,
                )
                // Pre-capture consent for the next load.
                pendingConsent = consentSnapshotProvider()
                handler.post {
                    listener?.onAdLoadFailed(
                        GarsavanAdError(
                            errorMessage,
                            adUnitId,
                            error.code,
                        ),
                    )
                }
            }

            // Display is not tracked here. AppLovin can invoke onAdDisplayed
            // more than once for a single fill, so only the first call per
            // fill is logged as such and later ones are logged as duplicates.
            @Volatile
            private var displayReportedForFill = false
            override fun onAdDisplayed(ad: MaxAd) {
                // Later display callbacks for the same fill are only logged; nothing is tracked or
                // forwarded here either way.
                if (displayReportedForFill) {
                    GarsavanLogger.debug(
                        TAG,
                        "Duplicate onAdDisplayed for the current fill ignored (known AppLovin double-fire, MET-12675): $adUnitId (${adFormat.name})",
                    )
                    return
                }
                displayReportedForFill = true
                GarsavanLogger.debug(TAG, "onAdDisplayed: first for the current fill ($adUnitId)")
            }

            override fun onAdClicked(ad: MaxAd) {
                val garsavanAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackClicked(garsavanAd)
                handler.post {
                    listener?.onAdClicked(garsavanAd.toGarsavanAd())
                }
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                val garsavanAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackDisplayFailed(garsavanAd, "$formatLabel ad display failed: ${error.message}")
            }

            // No-op callbacks required by the interface.
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
        }
    }

    private fun createMaxAdView(adUnitId: String): MaxAdView {
        // For adaptive banners with a width override, build a configuration
        // that pins the anchored adaptive width; otherwise no configuration.
        val config = adaptiveWidthDpOverride
            ?.takeIf { adFormat == BANNER && isAdaptive }
            ?.let { adaptiveWidthDp ->
                adaptiveWidthConfigBuilder(adaptiveWidthDp).also { built ->
                    if (built == null) {
                        // The configuration could not be built; the standard
                        // anchored adaptive flow is used instead.
                        GarsavanLogger.warn(
                            TAG,
                            "Adaptive banner width override ($adaptiveWidthDp dp) ignored: requires AppLovin" +
                                " MAX 13.2.0+ at runtime. Falling back to the default anchored adaptive width.",
                        )
                    }
                }
            }
        return applovinAdViewProvider(adUnitId, config).apply {
            // Without a width configuration, adaptive sizing is controlled
            // by the "adaptive_banner" extra parameter.
            if (adFormat == BANNER && config == null) {
                setExtraParameter("adaptive_banner", if (isAdaptive) "true" else "false")
            }
        }
    }

}
