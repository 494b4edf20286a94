/*
 * Robolectric tests of the banner and MREC views on MAX and on LevelPlay. Each view is attached to
 * an activity, given a listener and a placement, loaded, and then clicked, refreshed and
 * destroyed. Auto-refresh is measured by advancing the main looper's clock and counting new
 * "loaded" callbacks.
 */
package com.garsavan

import android.os.Looper
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric runs the main looper under test control, which refreshes() advances by hand.
 */
@RunWith(RobolectricTestRunner::class)
class AdViewsTest {
    /** On MAX: a banner loads with its placement, custom data and parameters, reports clicks and revenue, refreshes only while asked, and goes on destroy. */
    @Test
    fun maxBannerLoadsRefreshesAndIsDestroyed() {
        val backend = backend()
        startSdk(backend, GarsavanMediationType.MAX)
        val banner = GarsavanSdk.ads.createBannerAdView("banner-2")
        activity().setContentView(banner)
        val callbacks = Recorder()
        banner.setListener(callbacks)
        banner.setPlacement("home")
        banner.setCustomData("level=3")
        banner.setExtraParameterForKey("color", "dark")
        banner.load()
        pump { "revenue" in callbacks.names }
        assertEquals("home", callbacks.ad("loaded").placementTag)
        // The reported revenue must be 0.002, within 1e-9 to allow for floating-point error.
        assertEquals(0.002, callbacks.ad("revenue").revenue!!, 1e-9)
        val log = ShadowLog.getLogsForTag("MaxAdView").map { it.msg }
        // adaptive_banner=true is logged even though the test never sets it, so the banner view
        // adds it to every MAX banner itself.
        assertTrue(log.containsAll(listOf("banner-2: custom data level=3", "banner-2: extra parameter color=dark", "banner-2: extra parameter adaptive_banner=true")))

        // The first child is the view the mediation placed in the banner, and it receives the
        // click.
        banner.getChildAt(0).performClick()
        pump { "clicked" in callbacks.names }
        // With auto-refresh on, one new fill comes within 31 s; stopped gives 0; started again
        // gives 1.
        assertEquals(1, refreshes(banner, callbacks))
        banner.stopAutoRefresh()
        assertEquals(0, refreshes(banner, callbacks))
        banner.startAutoRefresh()
        assertEquals(1, refreshes(banner, callbacks))

        banner.destroy()
        // Destroy removes the child only after the main looper runs, so the test pumps until it is
        // gone.
        pump { banner.childCount == 0 }
        // Three BANNER bid responses: the first load plus the two refreshes counted above (1 + 1 +
        // 0 + 1).
        pump { postedEvents(backend).count { it.string("eventType") == "bidResponse" && it.string("adFormat") == "BANNER" } == 3 }
        println("Banner: ${callbacks.names}")
        backend.stop()
    }

    /** On LevelPlay: an MREC loads, reports its revenue and a click, pauses its refresh, and goes on destroy. */
    @Test
    fun levelPlayMrecLoadsAndIsDestroyed() {
        val backend = backend()
        // A non-empty key lets LevelPlay initialize, so the MREC can load.
        startSdk(backend, GarsavanMediationType.LevelPlay, key = "app-key")
        val mrec = GarsavanSdk.ads.createMrecAdView("mrec-4")
        activity().setContentView(mrec)
        val callbacks = Recorder()
        mrec.setListener(callbacks)
        mrec.setPlacement("shop")
        mrec.load()
        pump { "revenue" in callbacks.names }
        assertEquals("shop", callbacks.ad("loaded").placementTag)
        assertEquals("MREC", callbacks.ad("loaded").adFormat)
        mrec.getChildAt(0).performClick()
        pump { "clicked" in callbacks.names }
        mrec.stopAutoRefresh()
        // With refresh paused, 31 s pass without a new fill.
        assertEquals(0, refreshes(mrec, callbacks))
        mrec.destroy()
        pump { mrec.childCount == 0 }
        backend.stop()
    }

    /** How many new fills the view got after 31 s of the main thread's time. */
    private fun refreshes(view: GarsavanAdView, callbacks: Recorder): Int {
        // Running pending tasks first keeps fills already queued from being counted in the window.
        shadowOf(Looper.getMainLooper()).idle()
        val before = callbacks.names.count { it == "loaded" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The difference counts only the fills made within the 31 s, e.g. 2 before and 3 after
        // give 1.
        return callbacks.names.count { it == "loaded" } - before
    }
}
