/*
 * Tests full-screen ads end to end under Robolectric on MAX and LevelPlay, including a holdout
 * user. Each test starts its own local backend and stops it at the end. `startSdk` resets the
 * shared container and waits until the config is in and mediation is up. `pump` runs the main
 * looper until a callback or condition shows up. `showAndWait` records a show's callbacks until
 * `hidden`, and `postedEvents` flushes the SDK's queue before reading what the backend received.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    /** On MAX: a trial interstitial loads from the strategy, shows with its callbacks, and its events reach the backend. */
    @Test
    fun maxInterstitialLoadsShowsAndPostsItsEvents() {
        // With no edit, the example config is kept as is, so the user is not in holdout.
        val backend = backend()
        startSdk(backend, GarsavanMediationType.MAX)
        val ads = GarsavanSdk.ads
        val load = Recorder()
        ads.loadInterstitial("inter-high", load)
        // Load callbacks arrive on the main looper, so the test pumps it; after 10 s `pump` fails
        // the test.
        pump { "loaded" in load.names }
        println("Loaded: ${load.ad("loaded")}")
        assertTrue(ads.isInterstitialReady("inter-high"))
        ads.setInterstitialExtraParameter("inter-high", "mute", "true")
        // The extra parameter is only seen through the log line the MAX interstitial writes under
        // its tag, so the message must match exactly.
        assertTrue(ShadowLog.getLogsForTag("MaxInterstitialAd").any { it.msg == "inter-high: extra parameter mute=true" })

        val show = showAndWait { ads.showInterstitial(activity(), "inter-high", "menu", "level=3", it) }
        println("Show callbacks: ${show.names}")
        // A list comparison also checks order: revenue comes after display and before the click.
        assertEquals(listOf("displayed", "revenue", "clicked", "hidden"), show.names)
        assertEquals("menu", show.ad("displayed").placementTag)
        assertEquals("AppLovin", show.ad("revenue").networkName)
        // The delta of 1e-9 lets a double that prints as 0.001 compare equal.
        assertEquals(0.001, show.ad("revenue").revenue!!, 1e-9)

        val expected = setOf("bidResponse", "estimatedAdRevenue", "adClicked", "adHidden")
        // `containsAll` tolerates other event types. Each `postedEvents` call flushes again, so
        // events still queued arrive on a later pass.
        pump { postedEvents(backend).map { it.string("eventType") }.containsAll(expected) }
        // `last` takes the most recent revenue event if more than one was posted.
        val revenue = postedEvents(backend).last { it.string("eventType") == "estimatedAdRevenue" }
        println("Revenue event: $revenue")
        assertEquals("inter-high", revenue.string("cpmFloorAdUnitId"))
        assertEquals("MAX", revenue.string("mediatorName"))
        backend.stop()
    }

    /** On LevelPlay: a rewarded ad loads, rewards its viewer, and a show with nothing loaded fails through the callback. */
    @Test
    fun levelPlayRewardedShowsAndRewardsAndAnEmptyShowFails() {
        // Renames the rewarded unit in the config text, so the strategy names `rv-high-6`, the id
        // the test loads.
        val backend = backend { it.replace("rewarded-high", "rv-high-6") }
        // The key is non-blank, so `startSdk` waits for the ads to start before returning.
        startSdk(backend, GarsavanMediationType.LevelPlay, key = "app-key")
        // Until an ad reports LevelPlay's country, the device's is used.
        assertEquals("US", DependencyContainer.mediationInitializer.countryCode)
        val ads = GarsavanSdk.ads
        val empty = Recorder()
        // Nothing is loaded yet; the placement and custom data are null.
        ads.showInterstitial(activity(), "inter-high", null, null, empty)
        pump { "showFailed" in empty.names }
        // `single` also proves that no other callback fired before the failure.
        assertEquals("Show error: No loaded INTER ad.", (empty.calls.single().second as GarsavanAdError).message)

        val load = Recorder()
        ads.loadRewarded("rv-high-6", load)
        // Waits for both the load callback and readiness, since the test then shows at once.
        pump { "loaded" in load.names && ads.isRewardedReady("rv-high-6") }
        val show = showAndWait { ads.showRewarded(activity(), "rv-high-6", "shop", null, it) }
        // Unlike the MAX interstitial, a rewarded show adds `rewarded` between the click and the
        // hide.
        assertEquals(listOf("displayed", "revenue", "clicked", "rewarded", "hidden"), show.names)
        assertEquals("LevelPlay", show.ad("revenue").networkName)
        backend.stop()
    }

    /** Holdout: the host's own ad unit loads at the bid floor it asks for and shows. */
    @Test
    fun holdoutUserLoadsAndShowsTheHostsOwnUnit() {
        val backend = backend { it.replace("\"inHoldout\": false", "\"inHoldout\": true") }
        startSdk(backend, GarsavanMediationType.MAX)
        val ads = GarsavanSdk.ads
        val load = Recorder()
        // A host unit is loaded with its own floor of 2.5.
        ads.loadRewarded("my-rewarded", GarsavanAdConfig.Builder().setOverrideBidFloor(2.5).build(), load)
        pump { "loaded" in load.names }
        assertEquals("my-rewarded", load.ad("loaded").adUnitId)
        // The floor reaches the MAX ad as an extra parameter with two decimals, so 2.5 becomes
        // 2.50.
        assertTrue(ShadowLog.getLogsForTag("MaxRewardedAd").any { it.msg == "my-rewarded: extra parameter jC7Fp=2.50" })
        // A unit that was never loaded is not ready.
        assertFalse(ads.isRewardedReady("another-unit"))

        val show = showAndWait { ads.showRewarded(activity(), "my-rewarded", null, null, it) }
        assertTrue("rewarded" in show.names)
        pump { postedEvents(backend).any { it.string("eventType") == "adHidden" } }
        // `string` returns the primitive's content, so a boolean true reads as "true"; every
        // hidden event must carry it.
        assertTrue(postedEvents(backend).filter { it.string("eventType") == "adHidden" }.all { it.string("isHoldout") == "true" })
        backend.stop()
    }
}
