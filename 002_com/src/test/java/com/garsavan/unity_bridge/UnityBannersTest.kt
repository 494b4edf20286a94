/*
 * Checks the Unity banner overlay on a Robolectric activity at xxhdpi. It covers where an ad view
 * sits for each named anchor and for coordinates, and how computeSafeInsets merges the navigation
 * bars with a display cutout. It also checks that values set before a view exists are applied once
 * at creation, and that stopping auto-refresh before creation holds. Each overlay is built with
 * MAX as its mediation and a fixed inset Rect. The test's constructor starts the SDK against a
 * local backend, and @After stops that backend.
 */
package com.garsavan.unity_bridge

import android.app.Activity
import android.graphics.Insets
import android.graphics.Rect
import android.os.Looper
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import com.garsavan.Recorder
import com.garsavan.activity
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.backend
import com.garsavan.pump
import com.garsavan.startSdk
import com.garsavan.unity_bridge.internal.UnityBanners
import com.garsavan.unity_bridge.internal.UnityBanners.AdViewPosition
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The overlay's rules, at density 3 so that dp and px differ, with safe insets of 10, 20, 30, 40 px. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class UnityBannersTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own backend and a
     * freshly started SDK.
     */
    private val backend = backend().also { startSdk(it, GarsavanMediationType.MAX) }
    private val activity: Activity = activity()

    @After
    fun stop() = backend.stop()

    /**
     * The insets come as Rect(10, 20, 30, 40): left, top, right and bottom in px, which end up as
     * the view's margins.
     */
    private fun overlay(isMrec: Boolean) = UnityBanners(activity, isMrec, { GarsavanMediationType.MAX }, { Rect(10, 20, 30, 40) })

    /** The ad view in the overlay last added to the activity. */
    private fun view(): View {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Takes the newest child of the content view, the overlay, and then its newest child, the
        // ad view. This relies on each createAdView adding to the end.
        return (content.getChildAt(content.childCount - 1) as ViewGroup).let { it.getChildAt(it.childCount - 1) }
    }

    /**
     * Gravity, size and the four margins are compared as one list, so a failure shows all seven at
     * once.
     */
    private fun View.placement() = (layoutParams as FrameLayout.LayoutParams).let {
        listOf(it.gravity, it.width, it.height, it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
    }

    @Test
    fun theNineAnchorsAndCoordinatesStayInsideTheSafeInsets() {
        val mrecs = overlay(isMrec = true)
        mrecs.createAdView("mrec-4", AdViewPosition.TopLeft, Recorder())
        val anchors = mapOf(
            AdViewPosition.TopLeft to (Gravity.TOP or Gravity.START), AdViewPosition.TopCenter to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            AdViewPosition.TopRight to (Gravity.TOP or Gravity.END), AdViewPosition.CenterLeft to (Gravity.CENTER_VERTICAL or Gravity.START),
            AdViewPosition.Centered to Gravity.CENTER, AdViewPosition.CenterRight to (Gravity.CENTER_VERTICAL or Gravity.END),
            AdViewPosition.BottomLeft to (Gravity.BOTTOM or Gravity.START), AdViewPosition.BottomCenter to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
            AdViewPosition.BottomRight to (Gravity.BOTTOM or Gravity.END),
        )
        for ((position, gravity) in anchors) {
            mrecs.updateAdPosition("mrec-4", position.name)
            // An MREC is 300 × 250 dp, which is 900 × 750 px at density 3. Each anchor changes
            // only the gravity, and the margins stay the insets.
            assertEquals(position.name, listOf(gravity, 900, 750, 10, 20, 30, 40), view().placement())
        }

        // At coordinates: whole dp from the top-left corner of the safe area.
        mrecs.createAdView("mrec-5", 10.9, 20.0, Recorder())
        // 10.9 dp is cut to 10 and 20.0 to 20; at density 3 that is 30 and 60 px, plus the inset's
        // left 10 and top 20. The right and bottom margins stay the insets, 30 and 40.
        val atCoordinates = listOf(Gravity.TOP or Gravity.START, 900, 750, 30 + 10, 60 + 20, 30, 40)
        assertEquals(atCoordinates, view().placement())
        // The second MREC joins the same overlay, which now holds two views.
        assertEquals(2, (view().parent as ViewGroup).childCount)
        mrecs.updateAdPosition("mrec-5", "Centered")
        // A view placed by coordinates keeps its coordinates when given a named anchor.
        assertEquals(atCoordinates, view().placement())
        // A position name outside the enum throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { mrecs.updateAdPosition("mrec-5", "Middle") }

        // A banner spans the width, at the adaptive height of the visible width.
        overlay(isMrec = false).createAdView("banner-2", AdViewPosition.BottomCenter, Recorder())
        // 150 px is 50 dp at density 3, and the width fills the overlay.
        assertEquals(listOf(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, FrameLayout.LayoutParams.MATCH_PARENT, 150, 10, 20, 30, 40), view().placement())

        // The safe insets: the navigation bars, widened where the display cutout needs more.
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(20, 0, 0, 48))
            .setDisplayCutout(DisplayCutout(Insets.of(60, 80, 0, 0), null, null, null, null))
            .build()
        // Each side takes the larger of the bar and the cutout: left max(20, 60) = 60, top 80 from
        // the cutout, right 0, and bottom 48 from the bar.
        assertEquals(Rect(60, 80, 0, 48), UnityBanners.computeSafeInsets(insets))
        // Without insets the result is an empty Rect, all sides 0.
        assertEquals(Rect(), UnityBanners.computeSafeInsets(null))
    }

    @Test
    fun valuesSetBeforeTheViewExistsAreAppliedOnceItIsCreated() {
        val banners = overlay(isMrec = false)
        // These four setters name an id with no view yet, so the overlay holds the values until
        // createAdView for that id.
        banners.setExtraParameterForKey("banner-7", "color", "dark")
        banners.setLocalExtraParameterForKey("banner-7", "tier", 3)
        banners.setCustomData("banner-7", "level=3")
        banners.setPlacement("banner-7", "home")
        val callbacks = Recorder()
        banners.createAdView("banner-7", AdViewPosition.TopCenter, callbacks)
        pump { "loaded" in callbacks.names }
        // Log lines about the adaptive size and refresh are dropped, so only the held values are
        // compared, in the order they were set.
        assertEquals(
            listOf("extra parameter color=dark", "local extra parameter tier=3", "custom data level=3").map { "banner-7: $it" },
            ShadowLog.getLogsForTag("MaxAdView").map { it.msg }.filter { "adaptive" !in it && "refresh" !in it },
        )
        // The placement set before creation does not appear as the loaded ad's placement tag.
        assertNull(callbacks.ad("loaded").placementTag)

        // Applied once: a view made again after destroy gets none of them, also when the
        // engine's thread does both at once.
        thread { banners.destroy("banner-7"); banners.createAdView("banner-7", AdViewPosition.TopCenter, callbacks) }.join()
        // Idling the main looper runs the work that thread posted.
        shadowOf(Looper.getMainLooper()).idle()
        // A non-empty layout string shows the re-created view exists.
        assertNotEquals("", banners.getAdViewLayout("banner-7"))
        pump { callbacks.names.count { it == "loaded" } == 2 }
        // Across both creations the extra parameter was logged once, so the held values were used
        // up by the first view.
        assertEquals(1, ShadowLog.getLogsForTag("MaxAdView").count { it.msg == "banner-7: extra parameter color=dark" })
    }

    @Test
    fun autoRefreshStoppedBeforeCreationStaysOffUntilStarted() {
        val banners = overlay(isMrec = false)
        val callbacks = Recorder()
        // Stopping refresh for an id with no view is remembered for that id.
        banners.stopAutoRefresh("banner-8")
        banners.createAdView("banner-8", AdViewPosition.BottomCenter, callbacks)
        pump { "loaded" in callbacks.names }
        // Showing does not start refresh, so no fill arrives in 31 s.
        assertEquals(0, newFills(callbacks) { banners.show("banner-8") })
        // An explicit load still brings exactly one fill.
        assertEquals(1, newFills(callbacks) { banners.load("banner-8") })

        banners.startAutoRefresh("banner-8")
        banners.hide("banner-8")
        // Once refresh is started, a hidden view gets no fill even from an explicit load.
        assertEquals(0, newFills(callbacks) { banners.load("banner-8") })
        // Showing it again brings one fill within the 31 s.
        assertEquals(1, newFills(callbacks) { banners.show("banner-8") })
    }

    /** How many new fills the view got from [action] and 31 s of the main thread's time after it. */
    private fun newFills(callbacks: Recorder, action: () -> Unit): Int {
        // Pending main-thread work is drained first, so fills from earlier steps are not counted
        // as new.
        shadowOf(Looper.getMainLooper()).idle()
        val before = callbacks.names.count { it == "loaded" }
        action()
        // Advancing the looper 31 s runs any delayed work due in that span, such as a refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        return callbacks.names.count { it == "loaded" } - before
    }
}
