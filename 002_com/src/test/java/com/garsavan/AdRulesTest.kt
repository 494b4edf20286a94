/*
 * Robolectric tests of the rules that choose which ad unit loads and shows: the fallback's share
 * of shows, the cooldown group, load backoff, rewarded-to-interstitial swap, and calls made before
 * mediation has started. Each test swaps the backend's fetch strategy for its own ad units and
 * settings and starts MAX with that strategy already fetched. Loads are observed through the
 * adapters' log lines in ShadowLog, and outcomes through the recorded callbacks and posted events.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.internal.di.DependencyContainer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/**
 * Robolectric supplies Android's Log, Looper and system clock, which the tests read and move.
 */
@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    /** The backend's strategy replaced: the ad units and settings of each format. */
    private fun strategy(interstitial: String, rewarded: String, settings: String) = { json: String ->
        json.substringBefore("\"fetchStrategy\"") +
            """"fetchStrategy": {"settings": $settings, "adUnits": {"interstitial": $interstitial, "rewarded": $rewarded}}}"""
    }

    /** Starts MAX against [backend] with its strategy already fetched, as after the first refresh. */
    private fun startWithStrategy(backend: adsbackend.AdsBackendServer) {
        startSdk(backend, GarsavanMediationType.MAX)
        // runBlocking finishes the strategy fetch before the test loads anything, so the first
        // loads already follow the replaced ad units.
        runBlocking { DependencyContainer.configRepository.refreshCache() }
    }

    /**
     * The trailing space after the unit id keeps "inter-cpm8" from also counting lines for a unit
     * such as "inter-cpm80".
     */
    private fun loaded(tag: String, adUnitId: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith("onAdLoaded: $adUnitId ") }

    @Test
    fun theHighestPayingAdShowsUnlessTheGoogleFallbackWinsItsShare() {
        // Interstitials give low-CPM shows a share of 1.0 and rewarded ads a share of 0.0, so the
        // two formats must pick opposite units.
        val backend = backend(strategy(
            """[{"adUnitId": "inter-cpm8", "bidFloor": 8}, {"adUnitId": "inter-google-fallback", "isFallback": true}]""",
            """[{"adUnitId": "rv-cpm8", "bidFloor": 8}, {"adUnitId": "rv-google-fallback", "isFallback": true}]""",
            """{"interstitial": {"lowCpmShowPercentage": 1.0}, "rewarded": {"lowCpmShowPercentage": 0.0}}""",
        ))
        startWithStrategy(backend)
        val ads = GarsavanSdk.ads
        ads.loadInterstitial("inter-cpm8", Recorder())
        ads.loadRewarded("rv-cpm8", Recorder())
        // Waits until two loads are logged across the priced unit and its fallback, so both are
        // ready when the show is asked.
        pump { loaded("ApplovinInterstitialAd", "inter-cpm8") + loaded("ApplovinInterstitialAd", "inter-google-fallback") == 2 }
        pump { loaded("ApplovinRewardedAd", "rv-cpm8") + loaded("ApplovinRewardedAd", "rv-google-fallback") == 2 }

        val interstitial = showAndWait { ads.showInterstitial(activity(), "inter-cpm8", null, null, it) }
        // The show asked for "inter-cpm8", yet a share of 1.0 makes the fallback the displayed
        // unit.
        assertEquals("inter-google-fallback", interstitial.ad("displayed").adUnitId)
        val rewarded = showAndWait { ads.showRewarded(activity(), "rv-cpm8", null, null, it) }
        assertEquals("rv-cpm8", rewarded.ad("displayed").adUnitId)
        backend.stop()
    }

    @Test
    fun aCooldownGroupUnitWaitsOutItsCooldownAndFailuresBackOff() {
        // The unit with the highest floor, 9, is in the cooldown group, and the interstitial
        // cooldown is 30 seconds.
        val backend = backend(strategy(
            """[{"adUnitId": "inter-nofill-9", "bidFloor": 9, "inCooldownGroup": true}, {"adUnitId": "inter-nofill-3", "bidFloor": 3}, {"adUnitId": "inter-fb", "isFallback": true}]""",
            "[]", """{"interstitial": {"cooldownSeconds": 30}}""",
        ))
        startWithStrategy(backend)
        val load = Recorder()
        GarsavanSdk.ads.loadInterstitial("inter-fb", load)
        // The cooldown skip is reported to the backend as an event with that error message.
        pump { postedEvents(backend).any { it.string("errorMessage") == "skipped because of cooldown" } }
        assertTrue("loaded" in load.names)
        val attempts = ShadowLog.getLogsForTag("ApplovinInterstitialAd").count { it.msg.startsWith("onAdLoadFailed: inter-nofill-9 ") }
        // Only one failed attempt of the cooldown unit is allowed before its cooldown ends.
        assertEquals(1, attempts)

        // Moving the clock 30 s ends the cooldown, so a second failed attempt of the same unit
        // must follow.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        pump { ShadowLog.getLogsForTag("ApplovinInterstitialAd").count { it.msg.startsWith("onAdLoadFailed: inter-nofill-9 ") } == 2 }
        backend.stop()

        val backoff = BackoffManager()
        // Each call returns the next wait: 0, then 1 s, 2 s and 4 s.
        assertEquals(listOf(0L, 1_000L, 2_000L, 4_000L), List(4) { backoff.getNextBackoffMillis() })
        repeat(10) { backoff.getNextBackoffMillis() }
        // After 14 calls the fifteenth wait is 60 s, the cap; reset starts the sequence again at
        // 0.
        assertEquals(60_000L, backoff.getNextBackoffMillis())
        backoff.reset()
        assertEquals(0L, backoff.getNextBackoffMillis())
    }

    @Test
    fun aRewardedSlotShowsAReadyInterstitialWhenSwapIsOn() {
        val backend = backend(strategy(
            """[{"adUnitId": "inter-cpm2", "bidFloor": 2}, {"adUnitId": "inter-fb2", "isFallback": true}]""",
            """[{"adUnitId": "rv-nofill-8", "bidFloor": 8}, {"adUnitId": "rv-nofill-fb", "isFallback": true}]""",
            """{"rewarded": {"swapRvInter": true}}""",
        ))
        startWithStrategy(backend)
        val ads = GarsavanSdk.ads
        val load = Recorder()
        ads.loadInterstitial("inter-cpm2", load)
        pump { "loaded" in load.names }
        // Only the interstitial was loaded, yet the rewarded slot counts as ready because
        // swapRvInter lets a ready interstitial fill it.
        assertTrue(ads.isRewardedReady("rv-nofill-8"))

        val show = showAndWait { ads.showRewarded(activity(), "rv-nofill-8", null, null, it) }
        assertEquals("INTER", show.ad("displayed").adFormat)
        // No reward callback follows, since an interstitial was shown in its place.
        assertFalse("rewarded" in show.names)
        backend.stop()
    }

    @Test
    fun loadsAndShowsBeforeTheMediationIsUpFailWithTheirEvents() {
        val backend = backend()
        // LevelPlay is started with an empty key, and the test expects its initialization to fail.
        startSdk(backend, GarsavanMediationType.LevelPlay, key = "")
        // Waiting for an init outcome makes the failures below come from that outcome, not from a
        // start still in progress.
        pump { DependencyContainer.configRepository.initOutcome != null }
        val ads = GarsavanSdk.ads
        val load = Recorder()
        ads.loadInterstitial("inter-high", load)
        // The failure arrives synchronously: exactly one call is recorded without pumping, and it
        // carries no ad unit id.
        val error = load.calls.single().second as GarsavanAdError
        assertEquals("Mediation SDK is not initialized", error.message)
        assertNull(error.adUnitId)
        val show = Recorder()
        ads.showRewarded(activity(), "rewarded-high", null, null, show)
        assertEquals(listOf("showFailed"), show.names)
        assertFalse(ads.isInterstitialReady("inter-high"))

        // Both refusals must also reach the backend, one as a bidResponse event and one as an
        // adShowFailed event, each with the same message.
        pump {
            val failures = postedEvents(backend).filter { it.string("errorMessage") == "Mediation SDK is not initialized" }
            failures.any { it.string("eventType") == "bidResponse" } && failures.any { it.string("eventType") == "adShowFailed" }
        }
        backend.stop()
    }
}
