package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.widget.FrameLayout
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Banner or MREC view backed by a LevelPlay banner; each load() replaces the inner view and tracks
 * its load, revenue and click events with the consent that applied to each fill.
 */
internal class LevelPlayAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    /**
     * Creates the underlying [LevelPlayBannerAdView] for an ad unit id and config.
     */
    private val adViewProvider: (String, LevelPlayBannerAdView.Config) -> LevelPlayBannerAdView =
        { unitId, config -> LevelPlayBannerAdView(context, unitId, config) }
) : GarsavanAdView(context) {

    private var levelPlayAdView: LevelPlayBannerAdView? = null

    // Written by the setters and read inside the load coroutine, so kept volatile.
    @Volatile
    private var adaptiveWidthDpOverride: Int? = null

    @Volatile
    private var placement: String? = null

    // Every launch runs on the main dispatcher, so view changes and loads run one after another in
    // call order.
    private val scope = CoroutineScope(DispatcherProvider().main)

    // Written from the scope and read by the callbacks posted from the ad listener.
    @Volatile
    internal var listener: GarsavanAdsAdViewCallback? = null

    // Any format other than MREC is labelled "Banner" in error messages.
    private val formatLabel = if (adFormat == GarsavanAdFormatType.MREC) "MREC" else "Banner"

    // Consent captured for the load in flight, and consent of the fill currently served.
    @Volatile
    internal var pendingConsent: ConsentSnapshot = ConsentSnapshot()

    @Volatile
    internal var servedConsent: ConsentSnapshot = ConsentSnapshot()

    override fun setCustomData(customData: String?) {
        scope.launch { GarsavanLogger.warn(TAG, "setCustomData is not supported on LevelPlay") }
    }

    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch { GarsavanLogger.warn(TAG, "setExtraParameterForKey is not supported on LevelPlay") }
    }

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        // Assigned on the main scope, so a load already queued before this call may still report
        // to the previous listener.
        scope.launch { this@LevelPlayAdView.listener = callback }
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch { GarsavanLogger.warn(TAG, "setLocalExtraParameterForKey is not supported on LevelPlay") }
    }

    override fun destroy() {
        scope.launch {
            levelPlayAdView?.let {
                it.destroy()
                removeView(it)
                levelPlayAdView = null
            }
        }
    }

    override fun startAutoRefresh() {
        scope.launch { levelPlayAdView?.resumeAutoRefresh() }
    }

    override fun stopAutoRefresh() {
        scope.launch { levelPlayAdView?.pauseAutoRefresh() }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    // Listener callbacks are posted through this handler rather than called from the LevelPlay
    // listener thread.
    override fun load() =
        load(AndroidHandler.createHandler())

    internal override fun setAdaptiveWidthOverride(width: Int?) {
        // 0 or negative → no override.
        adaptiveWidthDpOverride = width?.takeIf { it > 0 }
    }

    private fun load(handler: Handler) {
        scope.launch {
            // New ad-serving cycle: the consent read at load time governs the fill this
            // request produces. servedConsent is left as is, so displays of the fill
            // currently on screen keep its consent.
            val levelPlayAdLoadId = uniqueIdGenerator()
            pendingConsent = consentSnapshotProvider()

            // The previous view is destroyed and detached first, so its listener stops reporting
            // under an older load id.
            levelPlayAdView?.let {
                it.destroy()
                removeView(it)
                levelPlayAdView = null
            }

            val adSize = when (adFormat) {
                // The width override applies only to BANNER; with no override the fixed BANNER
                // size is used.
                GarsavanAdFormatType.BANNER -> adaptiveWidthDpOverride?.let { width ->
                    // Fall back to the default banner size when no adaptive size can be created.
                    LevelPlayAdSize.createAdaptiveAdSize(context, width)
                } ?: LevelPlayAdSize.BANNER
                GarsavanAdFormatType.MREC -> LevelPlayAdSize.MEDIUM_RECTANGLE
                else -> error("Unsupported ad format: $adFormat")
            }

            val configBuilder = LevelPlayBannerAdView.Config.Builder()
                .setAdSize(adSize)

            // Placement is read only here, so setPlacement takes effect on the next load().
            placement?.let { configBuilder.setPlacementName(it) }

            val config = configBuilder.build()
            val bannerAd = adViewProvider(adUnitId, config)
            // The listener is attached before loadAd so no early callback is missed.
            bannerAd.setBannerListener(
                createAdListener(
                    levelPlayAdLoadId = levelPlayAdLoadId,
                    handler = handler
                )
            )

            levelPlayAdView = bannerAd

            bannerAd.setBackgroundColor(Color.TRANSPARENT)
            bannerAd.loadAd()

            addView(
                bannerAd,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    // One listener per load(); every event it reports carries that load's id, used for both id
    // arguments.
    private fun createAdListener(
        levelPlayAdLoadId: String,
        handler: Handler
    ) = object : LevelPlayBannerAdViewListener {
        /** Set by [onAdDisplayed], cleared on the next [onAdLoaded]. */
        @Volatile
        private var displayReportedForFill: Boolean = false

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // Each new fill may report one display again.
            displayReportedForFill = false
            val levelPlayAd = adInfo.toGarsavanAdInternal(
                levelPlayAdLoadId,
                levelPlayAdLoadId,
                adFormat.name,
            )
            // The fill is served under the consent captured for its load; capture fresh
            // consent for the next fill.
            val snapshot = pendingConsent
            // The snapshot is read once so servedConsent and the load-success event always carry
            // the same value.
            servedConsent = snapshot
            eventTracker.trackLoadSuccess(levelPlayAd, snapshot)
            // Later fills on the same view arrive through onAdLoaded without a new load(), so
            // consent is read again now for whichever fill comes next.
            pendingConsent = consentSnapshotProvider()
            handler.post {
                listener?.onAdLoadSuccess(levelPlayAd.toGarsavanAd())
            }
        }

        override fun onAdLoadFailed(adError: LevelPlayAdError) {
            val errorMessage = "$formatLabel ad load failed: ${adError.errorMessage}"
            // Failure carries the pending load's consent.
            eventTracker.trackLoadFailed(adUnitId, levelPlayAdLoadId, errorMessage, pendingConsent)
            // The next retry or refresh gets freshly read consent.
            pendingConsent = consentSnapshotProvider()
            handler.post {
                listener?.onAdLoadFailed(
                    GarsavanAdError(
                        errorMessage,
                        adUnitId,
                        adError.errorCode
                    )
                )
            }
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            // Only the first display of a fill is reported; repeats are ignored until the
            // next onAdLoaded.
            if (displayReportedForFill) {
                GarsavanLogger.debug(
                    TAG,
                    "Duplicate onAdDisplayed for the current fill ignored (MET-12675): $adUnitId (${adFormat.name})"
                )
                return
            }
            // Set before tracking so a repeated callback for this fill never reports revenue
            // twice.
            displayReportedForFill = true
            val levelPlayAd = adInfo.toGarsavanAdInternal(
                levelPlayAdLoadId,
                levelPlayAdLoadId,
                adFormat.name,
            )
            // Display implies the fill serves; attribute the on-screen fill's own consent.
            eventTracker.trackRevenue(levelPlayAd, servedConsent)
            GarsavanAds.deliverRevenue(handler) {
                listener?.onAdRevenuePaid(levelPlayAd.toGarsavanAd())
            }
        }

        override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, adError: LevelPlayAdError) {
            // Unused by design; revisit if implemented.
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            val levelPlayAd = adInfo.toGarsavanAdInternal(
                levelPlayAdLoadId,
                levelPlayAdLoadId,
                adFormat.name,
            )
            eventTracker.trackClicked(levelPlayAd)
            handler.post {
                listener?.onAdClicked(levelPlayAd.toGarsavanAd())
            }
        }

        override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
            // Unused by design; revisit if implemented.
        }

        override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
            // Unused by design; revisit if implemented.
        }

        override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
            // Unused by design; revisit if implemented.
        }
    }

    companion object {
        private const val TAG = "LevelPlayAdView"
    }
}
