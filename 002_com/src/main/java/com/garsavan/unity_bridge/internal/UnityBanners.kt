package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import org.json.JSONObject

/**
 * Holds one banner or MREC ad view per ad unit id, all hosted in a single full-screen overlay.
 * isMrec fixes the format for the whole instance, and every size, width and colour rule below
 * branches on it.
 */
class UnityBanners(
    private val activity: Activity,
    private val isMrec: Boolean,
    private val mediationTypeProvider: () -> GarsavanMediationInfo.GarsavanMediationType? = { DependencyContainer.mediationType },
    private val safeInsetsProvider: () -> Rect = { defaultSafeInsets(activity) }
) {
    /**
     * Tracks how an ad was attached to the layout, so that [updateAdPosition] can detect mismatches
     * between the currently-attached variant and the variant being updated by the caller.
     */
    private enum class LayoutMode { POSITION, COORDS }

    private val adFormatName: String = if (isMrec) "MREC" else "BANNER"

    private val adsMap: MutableMap<String, GarsavanAdView> = mutableMapOf()
    private val layoutModeMap: MutableMap<String, LayoutMode> = mutableMapOf()

    // Tracks ad units for which auto-refresh has been explicitly stopped via stopAutoRefresh.
    // Stored as opt-out (rather than opt-in) so that ad units default to auto-refresh being
    // enabled and only ads that should not auto-refresh require calls.
    private val disabledAutoRefreshAdUnitIds: MutableSet<String> = mutableSetOf()

    // Extra parameters set via setExtraParameterForKey / setLocalExtraParameterForKey before
    // the ad view has been created are buffered here and applied lazily once retrieveOrCreateAdView
    // is called for the matching ad unit.
    private val extraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, String?>> = mutableMapOf()
    private val localExtraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, Any?>> = mutableMapOf()
    private val customDataToSetAfterCreate: MutableMap<String, String?> = mutableMapOf()

    private val rootView: FrameLayout by lazy {
        FrameLayout(activity).apply {
            // Hidden until an ad view is attached.
            visibility = View.GONE
            isClickable = false
        }
    }

    init {
        activity.runOnUiThread {
            // The overlay is added once per instance and covers the whole content area. Because it
            // is not clickable, touches outside an attached ad view are not consumed by it.
            activity.addContentView(rootView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
    }

    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        // The mode is overwritten on every create, so calling the other createAdView variant for
        // the same ad unit switches which updateAdPosition variant is accepted.
        layoutModeMap[adUnitId] = LayoutMode.POSITION
        GarsavanLogger.info("UnityBanners", "createAdView called with position: $position")
        adView.load()
        // If auto-refresh was explicitly disabled for this ad unit, stop it again after loading.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            attachAdView(adView, createLayoutParams(position))
            // Hide the ad view until show() is explicitly called.
            adView.visibility = View.GONE
        }
    }

    fun createAdView(adUnitId: String, x: Double, y: Double, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        layoutModeMap[adUnitId] = LayoutMode.COORDS
        GarsavanLogger.info("UnityBanners", "createAdView called with coordinates: x=$x, y=$y")
        adView.load()
        // See note in the position-based createAdView above.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            attachAdView(adView, createLayoutParams(x, y))
            // Hide the ad view until show() is explicitly called.
            adView.visibility = View.GONE
        }
    }

    fun updateAdPosition(adUnitId: String, position: String) {
        // Runs on the caller's thread before posting, so an unknown position name throws here
        // instead of being logged like a missing ad view.
        val adPosition = AdViewPosition.fromString(position)
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn("UnityBanners", "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            // Catch cross-variant updates rather than silently reverting a coordinate layout
            // back to a position-only layout.
            if (layoutModeMap[adUnitId] != LayoutMode.POSITION) {
                GarsavanLogger.warn(
                    "UnityBanners",
                    "updateAdPosition(position) was called for adUnitId '$adUnitId', but this ad " +
                        "uses coordinate (x, y) layout. Use updateAdPosition(adUnitId, xCoordinate, " +
                        "yCoordinate) instead."
                )
                return@runOnUiThread
            }
            // createLayoutParams does not keep an explicitly set width/height. Read the original
            // params before they are replaced so we can preserve them across the update.
            val lp = createLayoutParams(adPosition)
            (adView.layoutParams as? FrameLayout.LayoutParams)?.let { previous ->
                if (previous.width > 0) lp.width = previous.width
                if (previous.height > 0) lp.height = previous.height
            }
            repositionOrAttach(adView, lp)
            GarsavanLogger.info("UnityBanners", "Updated $adFormatName position for adUnitId: $adUnitId to $position")
        }
    }

    /**
     * Drains any values that were set via [setExtraParameterForKey],
     * [setLocalExtraParameterForKey] or [setCustomData] before the ad view existed, so they get
     * applied as soon as the view is created. Called from [retrieveOrCreateAdView] after the new
     * instance has been stored in [adsMap].
     */
    private fun applyBufferedConfiguration(adUnitId: String, adView: GarsavanAdView) {
        // remove() empties each buffer as it is applied, so later setters for this ad unit go
        // straight to the view instead of being buffered again.
        extraParametersToSetAfterCreate.remove(adUnitId)?.forEach { (key, value) ->
            adView.setExtraParameterForKey(key, value)
        }
        localExtraParametersToSetAfterCreate.remove(adUnitId)?.forEach { (key, value) ->
            adView.setLocalExtraParameterForKey(key, value)
        }
        // containsKey is used because the buffered value may be null, and a buffered null still
        // has to be passed on to setCustomData.
        if (customDataToSetAfterCreate.containsKey(adUnitId)) {
            adView.setCustomData(customDataToSetAfterCreate.remove(adUnitId))
        }
    }

    fun updateAdPosition(adUnitId: String, x: Double, y: Double) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn("UnityBanners", "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            // Catch cross-variant updates rather than silently reverting a position-only layout.
            if (layoutModeMap[adUnitId] != LayoutMode.COORDS) {
                GarsavanLogger.warn(
                    "UnityBanners",
                    "updateAdPosition(xCoordinate, yCoordinate) was called for adUnitId '$adUnitId', " +
                        "but this ad uses position layout. Use updateAdPosition(adUnitId, position) " +
                        "instead."
                )
                return@runOnUiThread
            }
            // See note in the position-based updateAdPosition: preserve an explicitly set width/height.
            val lp = createLayoutParams(x, y)
            (adView.layoutParams as? FrameLayout.LayoutParams)?.let { previous ->
                if (previous.width > 0) lp.width = previous.width
                if (previous.height > 0) lp.height = previous.height
            }
            repositionOrAttach(adView, lp)
            GarsavanLogger.info("UnityBanners", "Updated $adFormatName position for adUnitId: $adUnitId to coords (x=$x, y=$y)")
        }
    }

    /**
     * Cheap reposition path: if the ad view is already attached to [rootView], just update its
     * layout params. Only fall back to the full detach + re-attach path (which makes [rootView]
     * visible) when the ad view is not attached to [rootView].
     */
    private fun repositionOrAttach(adView: GarsavanAdView, params: FrameLayout.LayoutParams) {
        // An identity check against rootView. A view that is detached, or that sits under any
        // other parent, takes the full attach path.
        if (adView.parent === rootView) {
            adView.layoutParams = params
        } else {
            attachAdView(adView, params)
        }
    }

    private fun retrieveOrCreateAdView(adUnitId: String, callback: GarsavanAdsAdViewCallback): GarsavanAdView {
        // An existing view is returned unchanged, so the callback passed on a repeated create is
        // not installed and the first listener stays.
        if (adsMap.containsKey(adUnitId)) {
            return adsMap[adUnitId]!!
        }

        // Create new
        val newAdView = if (isMrec) {
            GarsavanSdk.ads.createMrecAdView(adUnitId)
        } else {
            GarsavanSdk.ads.createBannerAdView(adUnitId)
        }

        newAdView.setListener(callback)

        // Make the ad view transparent
        newAdView.setBackgroundColor(Color.TRANSPARENT)

        // Stored before the buffers are drained, as applyBufferedConfiguration expects the
        // instance to already be in adsMap.
        adsMap[adUnitId] = newAdView

        // Apply any extra parameters/local extra parameters/customData that the Unity caller
        // pushed in before the ad view existed.
        applyBufferedConfiguration(adUnitId, newAdView)

        return newAdView
    }

    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        val (widthDp, heightDp) = getAdSizeDp()
        GarsavanLogger.info("UnityBanners", "$adFormatName size: ${widthDp}x${heightDp} dp")

        // Banners span the full overlay width. MRECs get a fixed pixel width from the MREC dp
        // size.
        val adWidth = if (isMrec) AppLovinSdkUtils.dpToPx(activity, widthDp) else FrameLayout.LayoutParams.MATCH_PARENT
        val adHeight = AppLovinSdkUtils.dpToPx(activity, heightDp)

        val lp = FrameLayout.LayoutParams(adWidth, adHeight)

        val anchor = when (position) {
            AdViewPosition.TopLeft      -> Gravity.TOP    or Gravity.START
            AdViewPosition.TopCenter    -> Gravity.TOP    or Gravity.CENTER_HORIZONTAL
            AdViewPosition.TopRight     -> Gravity.TOP    or Gravity.END
            AdViewPosition.CenterLeft   -> Gravity.CENTER_VERTICAL or Gravity.START
            AdViewPosition.Centered     -> Gravity.CENTER
            AdViewPosition.CenterRight  -> Gravity.CENTER_VERTICAL or Gravity.END
            AdViewPosition.BottomLeft   -> Gravity.BOTTOM or Gravity.START
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdViewPosition.BottomRight  -> Gravity.BOTTOM or Gravity.END
        }
        lp.gravity = anchor

        val insets = safeInsetsProvider()
        // Margins keep the anchored edge clear of the navigation bar and cutout. For centred
        // anchors they are applied on both sides, so unequal insets shift the ad off true centre.
        lp.setMargins(insets.left, insets.top, insets.right, insets.bottom)

        return lp
    }

    // Places the ad view at the given dp offset from the top-left corner, inside the safe area.
    private fun createLayoutParams(x: Double, y: Double): FrameLayout.LayoutParams {
        // 1. Determine ad size in dp using the same helper as the positioned variant.
        val (widthDp, heightDp) = getAdSizeDp()

        // 2. Convert to px for layout
        val widthPx  = AppLovinSdkUtils.dpToPx(activity, widthDp)
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)
        // toInt() truncates the dp offset before conversion: x = 10.9 at density 3 becomes 10 dp,
        // then 30 px, and insets.left is added in the margins below.
        val xPx      = AppLovinSdkUtils.dpToPx(activity, x.toInt())
        val yPx      = AppLovinSdkUtils.dpToPx(activity, y.toInt())

        GarsavanLogger.info("UnityBanners", "$adFormatName size (coords): ${widthDp} x ${heightDp} dp at ($x, $y) dp")

        // 3. Build params
        val lp = FrameLayout.LayoutParams(widthPx, heightPx)

        // 4. Anchor to top-left
        lp.gravity = Gravity.TOP or Gravity.START

        // 5. Apply X/Y offsets plus safe-area insets
        val insets = safeInsetsProvider()
        lp.setMargins(
            xPx + insets.left,
            yPx + insets.top,
            insets.right,
            insets.bottom
        )

        return lp
    }

    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Don't drop the value on the floor: buffer it so retrieveOrCreateAdView can apply
            // it as soon as the ad view exists.
            extraParametersToSetAfterCreate
                .getOrPut(adUnitId) { mutableMapOf() }[key] = value
            GarsavanLogger.info("UnityBanners", "setExtraParameterForKey called before $adFormatName was created for adUnitId: $adUnitId. Buffering value to apply on creation.")
            return
        }
        adView.setExtraParameterForKey(key, value)
    }

    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Don't drop the value on the floor: buffer it so retrieveOrCreateAdView can apply
            // it as soon as the ad view exists.
            localExtraParametersToSetAfterCreate
                .getOrPut(adUnitId) { mutableMapOf() }[key] = value
            GarsavanLogger.info("UnityBanners", "setLocalExtraParameterForKey called before $adFormatName was created for adUnitId: $adUnitId. Buffering value to apply on creation.")
            return
        }
        adView.setLocalExtraParameterForKey(key, value)
    }

    // Returns dp. An MREC is always the fixed MREC size. A banner is as wide as the visible
    // window, with its height taken from the adaptive size for that width.
    private fun getAdSizeDp(): Pair<Int, Int> {
        if (isMrec) {
            val size = MaxAdFormat.MREC.size
            return size.width to size.height
        } else {
            // Convert the visible width to dp and ask for the adaptive banner height.
            val displayFrame = Rect()
            // The visible display frame excludes areas covered by system bars, so the banner width
            // reflects only the usable window width.
            activity.window.decorView.getWindowVisibleDisplayFrame(displayFrame)
            val widthDp = AppLovinSdkUtils.pxToDp(activity, displayFrame.width())
            val heightDp = MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
            return widthDp to heightDp
        }
    }

    private fun attachAdView(adView: GarsavanAdView, params: FrameLayout.LayoutParams) {
        // Only this ad view is taken off the overlay, so the other ad units of this instance stay
        // attached.
        rootView.removeView(adView)
        // Remove the ad view from its parent if it's already attached (e.g. switching position/coords)
        if (adView.parent !== null) {
            (adView.parent as? ViewGroup)?.removeView(adView)
        }
        // The overlay starts GONE and destroy() may set it back to GONE, so every attach has to
        // make it visible again.
        rootView.visibility = View.VISIBLE
        rootView.addView(adView, params)
    }

    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn("UnityBanners", "Show called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.VISIBLE
            // Resume auto-refresh (hide() stops it), unless the caller explicitly disabled it.
            if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                // hide() always stops refresh, so every show() restarts it unless the ad unit is
                // in the opt-out set.
                adView.startAutoRefresh()
            }
        }
    }

    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn("UnityBanners", "Hide called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.GONE
            adView.stopAutoRefresh()
        }
    }

    fun load(adUnitId: String) {
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn("UnityBanners", "load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Manual loading is only allowed when auto-refresh has been explicitly stopped via
        // stopAutoRefresh(adUnitId); otherwise auto-refresh takes care of loading.
        val autoRefreshDisabled = disabledAutoRefreshAdUnitIds.contains(adUnitId)
        // An ad unit not in the opt-out set never reloads manually here. The call is logged and
        // dropped.
        if (!autoRefreshDisabled) {
            GarsavanLogger.warn("UnityBanners", "load() ignored for adUnitId '$adUnitId': auto-refresh is enabled and handles loading. Call stopAutoRefresh() first if you want to load manually.")
            return
        }

        adView.load()
        // A load makes a new view that refreshes by default, so the opt-out is applied again, as in createAdView.
        adView.stopAutoRefresh()
    }

    fun startAutoRefresh(adUnitId: String) {
        // The opt-out is cleared even if no view exists yet, so a later createAdView leaves
        // auto-refresh running.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        adsMap[adUnitId]?.startAutoRefresh() ?: run {
            GarsavanLogger.warn("UnityBanners", "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun stopAutoRefresh(adUnitId: String) {
        // Recorded before the view lookup, so stopping refresh before createAdView still takes
        // effect when the view is created and loaded.
        disabledAutoRefreshAdUnitIds.add(adUnitId)

        adsMap[adUnitId]?.stopAutoRefresh() ?: run {
            GarsavanLogger.warn("UnityBanners", "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setPlacement(adUnitId: String, placement: String?) {
        // Unlike extra parameters and custom data, a placement set before the view exists is not
        // buffered and is lost.
        adsMap[adUnitId]?.setPlacement(placement) ?: run {
            GarsavanLogger.warn("UnityBanners", "setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setCustomData(adUnitId: String, customData: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            customDataToSetAfterCreate[adUnitId] = customData
            GarsavanLogger.info("UnityBanners", "setCustomData called before $adFormatName was created for adUnitId: $adUnitId. Buffering value to apply on creation.")
            return
        }
        adView.setCustomData(customData)
    }

    fun destroy(adUnitId: String) {
        // Every per-unit record is cleared, so a recreated ad unit starts with auto-refresh
        // enabled and no buffered configuration. They are cleared on the caller's thread, as
        // create and the setters use them, so a create right after destroy makes a new view.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        layoutModeMap.remove(adUnitId)
        extraParametersToSetAfterCreate.remove(adUnitId)
        localExtraParametersToSetAfterCreate.remove(adUnitId)
        customDataToSetAfterCreate.remove(adUnitId)
        adsMap.remove(adUnitId)?.let { adView ->
            activity.runOnUiThread {
                rootView.removeView(adView)
                // The overlay is hidden only when no other ad view is still attached.
                if (rootView.childCount == 0) {
                    rootView.visibility = View.GONE
                }
                adView.destroy()
            }
        }
    }

    fun setWidth(adUnitId: String, width: Float) {
        // Banner-only.
        if (isMrec) {
            GarsavanLogger.warn("UnityBanners", "setWidth is only supported for banner ads")
            return
        }

        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn("UnityBanners", "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Checked on the caller's thread. The width is in dp and is truncated to whole dp before
        // conversion below.
        if (width <= 0) {
            GarsavanLogger.info("UnityBanners", "setWidth called with non-positive width ($width) for adUnitId: $adUnitId, ignoring")
            return
        }

        activity.runOnUiThread {
            val widthDp = width.toInt()
            val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDp)

            // The adaptive banner height depends on the width it's fitted to, so recompute the
            // height in dp whenever the width changes and then convert to px.
            val heightDp = adaptiveBannerHeightDpFor(widthDp)
            val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)

            (adView.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.width = widthPx
                it.height = heightPx
                adView.layoutParams = it
            } ?: run {
                adView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
            }

            // Record the explicit width so later adaptive-size computations use it instead of
            // the screen width, then reload for the new size.
            adView.setAdaptiveWidthOverride(widthDp)
            adView.load()
            // The same opt-out reapplication as in createAdView, since the view is reloaded for
            // the new size.
            if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                adView.stopAutoRefresh()
            }
            GarsavanLogger.info("UnityBanners", "Override banner size for adUnitId: $adUnitId to ${widthDp}x${heightDp}dp")
        }
    }

    fun getAdaptiveBannerHeight(width: Double): Double {
        // Banner-only: MREC size is fixed.
        if (isMrec) {
            GarsavanLogger.warn("UnityBanners", "getAdaptiveBannerHeight is only supported for banner ads")
            // 0.0 signals "no adaptive height" to the caller, both here and for non-positive
            // widths.
            return 0.0
        }
        if (width <= 0) {
            GarsavanLogger.warn("UnityBanners", "getAdaptiveBannerHeight called with non-positive width ($width), returning 0")
            return 0.0
        }
        // The input width is truncated to whole dp. The returned height is in dp, matching how
        // getAdSizeDp uses this size.
        return MaxAdFormat.BANNER.getAdaptiveSize(width.toInt(), activity).height.toDouble()
    }

    fun getAdViewLayout(adUnitId: String): String {
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn("UnityBanners", "getAdViewLayout called but $adFormatName not found for adUnitId: $adUnitId")
            // An empty string, not a JSON object, is returned when the ad unit has no view.
            return ""
        }

        val location = IntArray(2)
        // Screen coordinates include any offset of the window itself, such as the status bar, not
        // just the position inside the overlay.
        adView.getLocationOnScreen(location)

        // Convert position and size from px to dp
        val x = AppLovinSdkUtils.pxToDp(activity, location[0])
        val y = AppLovinSdkUtils.pxToDp(activity, location[1])
        val width = AppLovinSdkUtils.pxToDp(activity, adView.width)
        val height = AppLovinSdkUtils.pxToDp(activity, adView.height)

        return JSONObject().apply {
            // All four values are written as JSON strings, not numbers, in dp.
            put("origin_x", x.toString())
            put("origin_y", y.toString())
            put("width", width.toString())
            put("height", height.toString())
        }.toString()
    }

    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        // Banner-only.
        if (isMrec) {
            GarsavanLogger.warn("UnityBanners", "setBackgroundColor is only supported for banner ads")
            return
        }

        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn("UnityBanners", "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        val color = try {
            // Parsed on the caller's thread so an invalid code is logged and dropped without
            // posting anything to the UI thread.
            Color.parseColor(hexColorCode)
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error("UnityBanners", "Invalid hex color code for $adFormatName: $hexColorCode", e, false)
            return
        }

        activity.runOnUiThread {
            adView.setBackgroundColor(color)
        }
    }

    private fun adaptiveBannerHeightDpFor(widthDp: Int): Int {
        return when (mediationTypeProvider()) {
            // If LevelPlay returns no adaptive size, the height falls back to the MAX adaptive
            // height for the same width.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay ->
                LevelPlayAdSize.createAdaptiveAdSize(activity, widthDp)?.height
                    ?: MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
            else ->
                MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
        }
    }

    enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight;

        companion object {
            fun fromString(value: String): AdViewPosition {
                // The match is exact and case-sensitive against the enum names. Anything else
                // throws IllegalStateException.
                return values().firstOrNull { it.name == value }
                    ?: error("Invalid AdViewPosition: $value")
            }
        }
    }

    companion object {
        private fun defaultSafeInsets(activity: Activity): Rect {
            // Before API 30 no insets are applied, so ads are laid out against the raw overlay
            // edges.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Rect()

            // Re-read on each call so window-insets changes pick up the latest values.
            return computeSafeInsets(activity.window?.decorView?.rootWindowInsets)
        }

        /**
         * Computes the safe-area insets (in px) for ad views from the platform
         * [WindowInsets]: navigation bar insets, widened where the display cutout needs more.
         */
        internal fun computeSafeInsets(insets: WindowInsets?): Rect {
            val safeInsets = Rect()
            // Null insets, for example when the decor view is not attached yet, also yield a zero
            // Rect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || insets == null) return safeInsets

            // Navigation bar insets
            safeInsets.set(insets.getInsets(WindowInsets.Type.navigationBars()).let { navInsets ->
                Rect(navInsets.left, navInsets.top, navInsets.right, navInsets.bottom)
            })

            // Display cutout
            insets.displayCutout?.let { cutout ->
                safeInsets.left   = maxOf(safeInsets.left,   cutout.safeInsetLeft)
                safeInsets.top    = maxOf(safeInsets.top,    cutout.safeInsetTop)
                safeInsets.right  = maxOf(safeInsets.right,  cutout.safeInsetRight)
                safeInsets.bottom = maxOf(safeInsets.bottom, cutout.safeInsetBottom)
            }

            return safeInsets
        }
    }
}
