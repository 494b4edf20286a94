/*
 * Drives UnityBridge the way the Unity engine does. The engine sets UnityPlayer.currentActivity,
 * calls initializeWithUnitySdkVersion with JSON strings, and then uses the bridge's id- and
 * string-based calls for ads, analytics, consent and settings. Each test starts a local backend
 * and resets the SDK through engineStarts. It checks results through DependencyContainer, the
 * AppLovin SDK's settings, Robolectric's logs, the overlay views in the activity, and the events
 * the backend received. AppLovin settings changed in a test are put back before it ends, because
 * that SDK object is shared across tests.
 */
package com.garsavan.unity_bridge

import adsbackend.AdsBackendServer
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanSdk
import com.garsavan.Recorder
import com.garsavan.activity
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.adsStarted
import com.garsavan.backend
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.postedEvents
import com.garsavan.pump
import com.garsavan.resetSdk
import com.garsavan.showAndWait
import com.garsavan.string
import com.unity3d.player.UnityPlayer
import java.time.Duration
import kotlinx.serialization.SerializationException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    /**
     * This init callback overrides nothing.
     */
    private val init = object : GarsavanInitCallback {}
    /**
     * The MAX mediation JSON as the engine sends it; mediationType is matched case-sensitively,
     * and lower-case "max" is rejected below.
     */
    private val max = """{"mediationType":"MAX","key":"sdk-key","extraInformation":{"tier":2}}"""

    /**
     * customDomain points analytics at the local backend, and the start accepts the extra "unused"
     * parameter.
     */
    private fun initConfig(backend: AdsBackendServer) =
        """{"apiKey":"demo-key","appId":"demo-app","userId":"user-1","parameters":{"customDomain":"${backend.baseUrl}","unused":""}}"""

    /** The engine's part: its activity, then the start call with the JSON it sends. */
    private fun engineStarts(backend: AdsBackendServer, mediation: String? = max) {
        // Clears state an earlier test left, so initialization runs again from scratch.
        resetSdk()
        // The activity is set before the start call, in the order the engine uses.
        UnityPlayer.currentActivity = activity()
        UnityBridge.initializeWithUnitySdkVersion(initConfig(backend), mediation, init, null, null, "6000.0.23f1")
        // Only a start with mediation has ad startup to wait for.
        if (mediation != null) pump { adsStarted() }
    }

    /** The start: analytics only, then with MAX and a consent flow whose end the engine hears of. */
    @Test
    fun engineStartsAnalyticsOnlyThenWithMax() {
        val backend = backend()
        engineStarts(backend, mediation = null)
        // A start without mediation leaves mediationType null.
        assertNull(DependencyContainer.mediationType)
        // This event is logged before MAX is set up and is looked for on the backend further down.
        UnityBridge.logCustomEvent("levelStarted", """{"level":3}""")

        val cmpEnded = mutableListOf<String?>()
        val onCmp = object : GarsavanAdsShowCmpCallback { override fun onComplete(errorMessage: String?) { cmpEnded += errorMessage } }
        val cmp = """{"enabled":true,"privacyPolicyUri":"https://example.com/privacy","debugUserGeography":"gdpr"}"""
        // The second start call adds MAX and a CMP flow on top of the analytics already running.
        UnityBridge.initializeWithUnitySdkVersion(initConfig(backend), max, init, cmp, onCmp, "6000.0.23f1")
        pump { adsStarted() && cmpEnded.isNotEmpty() }
        // The CMP callback fired once, with no error message.
        assertEquals(listOf<String?>(null), cmpEnded)
        // "gdpr" is read as GDPR. The second and fourth settings, which are absent from the JSON,
        // come out false and null.
        assertEquals(GarsavanCmpFlowSettings(true, false, "https://example.com/privacy", null, GDPR), DependencyContainer.applovinInitializer.cmpFlowSettings)
        assertTrue(UnityBridge.isSuccessfullyInitialized())
        // Events are posted asynchronously, so the test waits until the backend has this one.
        pump { postedEvents(backend).any { it.string("eventType") == "levelStarted" } }
        val event = postedEvents(backend).first { it.string("eventType") == "levelStarted" }
        // The engine version passed at start is attached to analytics events.
        assertEquals("6000.0.23f1", event.string("unitySdkVersion"))
        println("Unity bridge ${UnityBridge.getNativeSdkVersion()} started with MAX: country ${UnityBridge.getCountryCode()}, consent dialog ${UnityBridge.getConsentDialogState()}, event $event")
        // Turns the CMP flow off again in the shared AppLovin settings, so later tests start
        // without it.
        cmpFlow().apply { isEnabled = false; setDebugUserGeography(null) }
        backend.stop()
    }

    /** Bad input: the init config and an unknown mediation throw before anything starts; bad CMP settings are logged and skipped. */
    @Test
    fun badJsonIsReportedAsTheBridgeSays() {
        val backend = backend()
        resetSdk()
        UnityPlayer.currentActivity = activity()
        // Each start passes a null CMP callback and a blank engine version.
        val start = { config: String, mediation: String?, cmp: String? -> UnityBridge.initializeWithUnitySdkVersion(config, mediation, init, cmp, null, " ") }
        // An empty config throws IllegalArgumentException. A config with only appId throws
        // IllegalStateException, and broken JSON throws SerializationException.
        assertThrows(IllegalArgumentException::class.java) { start("", max, null) }
        assertThrows(IllegalStateException::class.java) { start("""{"appId":"demo-app"}""", max, null) }
        assertThrows(SerializationException::class.java) { start("{apiKey", max, null) }
        // A lower-case mediation type throws before anything starts.
        assertThrows(IllegalArgumentException::class.java) { start(initConfig(backend), """{"mediationType":"max","key":"k"}""", null) }
        // None of the failed starts set a mediation.
        assertNull(DependencyContainer.mediationType)

        // Broken CMP JSON does not stop the start; the error is logged under UnityBridge and the
        // flow settings are skipped.
        start(initConfig(backend), max, "{enabled")
        pump { adsStarted() }
        assertTrue(ShadowLog.getLogsForTag("UnityBridge").any { it.msg.startsWith("Failed to parse cmpFlowSettings JSON") })
        backend.stop()
    }

    /** A banner and an MREC placed in the overlay, configured before and after they exist, shown, hidden, moved and destroyed. */
    @Test
    fun bannersAndMrecsArePlacedShownAndDestroyed() {
        val backend = backend()
        engineStarts(backend)
        // These values are set for banner-2 before the banner exists.
        UnityBridge.setBannerExtraParameter("banner-2", "color", "dark")
        UnityBridge.setBannerCustomData("banner-2", "level=3")
        val banner = Recorder()
        UnityBridge.createBannerWithPosition("banner-2", "BottomCenter", banner)
        val mrec = Recorder()
        // The MREC is placed at coordinates 10 and 20, and its local extras are set after
        // creation.
        UnityBridge.createMrecWithCoords("mrec-4", 10.0, 20.0, mrec)
        // A JSON value is passed on as its text, and the log shows it unchanged.
        UnityBridge.setMrecLocalExtraParameter("mrec-4", "segment", """{"tier":2}""")
        // A value containing commas stays one value.
        UnityBridge.setMrecLocalExtraParameter("mrec-4", "landing", "https://example.com/a,b")
        pump { "loaded" in banner.names && "loaded" in mrec.names }
        val log = ShadowLog.getLogsForTag("MaxAdView").map { it.msg }
        assertTrue(log.toString(), log.containsAll(listOf("banner-2: extra parameter color=dark", "banner-2: custom data level=3")))
        // Local extras set after creation reach the view later, so the test waits for their log
        // line.
        pump { ShadowLog.getLogsForTag("MaxAdView").any { it.msg == "mrec-4: local extra parameter segment={\"tier\":2}" } }
        assertTrue(ShadowLog.getLogsForTag("MaxAdView").any { it.msg == "mrec-4: local extra parameter landing=https://example.com/a,b" })

        val content = UnityPlayer.currentActivity.findViewById<ViewGroup>(android.R.id.content)!!
        // The last two children of the content view are the two overlays, banner first and then
        // MREC, each holding its ad view at index 0.
        val overlays = (content.childCount - 2 until content.childCount).map { content.getChildAt(it) as ViewGroup }
        val (bannerView, mrecView) = overlays.map { it.getChildAt(0) }
        // A created view stays hidden until it is shown.
        assertEquals(View.GONE, bannerView.visibility)
        UnityBridge.showBanner("banner-2")
        assertEquals(View.VISIBLE, bannerView.visibility)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (bannerView.layoutParams as FrameLayout.LayoutParams).gravity)
        UnityBridge.setBannerBackgroundColor("banner-2", "#FF0000")
        // After a valid colour is set, an invalid one is logged for BANNER.
        UnityBridge.setBannerBackgroundColor("banner-2", "red-ish")
        assertTrue(ShadowLog.getLogsForTag("UnityBanners").any { it.msg.startsWith("Invalid hex color code for BANNER: red-ish") })
        UnityBridge.setBannerWidth("banner-2", 728f)
        // At the default density dp and px match, so width 728 gives 728 × 90, the adaptive height
        // for that width.
        assertEquals(728 to 90, bannerView.layoutParams.width to bannerView.layoutParams.height)
        assertEquals(90.0, UnityBridge.getAdaptiveBannerHeight(728.0), 0.0)
        UnityBridge.updateBannerPosition("banner-2", "TopCenter")
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (bannerView.layoutParams as FrameLayout.LayoutParams).gravity)
        // Moving the banner keeps the width set earlier.
        assertEquals(728, bannerView.layoutParams.width)
        UnityBridge.setBannerPlacement("banner-2", "home")
        UnityBridge.stopBannerAutoRefresh("banner-2")
        UnityBridge.loadBanner("banner-2")
        // After refresh is stopped, the explicit load brings the third fill, and the loaded ad
        // carries the placement set before it.
        pump { banner.names.count { it == "loaded" } == 3 }
        assertEquals("home", banner.ad("loaded").placementTag)
        UnityBridge.startBannerAutoRefresh("banner-2")
        UnityBridge.hideBanner("banner-2")
        assertEquals(View.GONE, bannerView.visibility)

        UnityBridge.showMrec("mrec-4")
        // With no insets in this activity and density 1, the coordinates become the margins as
        // given.
        UnityBridge.updateMrecPositionCoordinates("mrec-4", 0.0, 30.0)
        assertEquals(listOf(0, 30), (mrecView.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin) })
        // 100 ms of main-looper time lets the posted layout work run before the layout is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val layout = JSONObject(UnityBridge.getMrecLayout("mrec-4"))
        // The layout JSON gives the MREC's size as strings, 300 and 250.
        assertEquals(listOf("300", "250"), listOf(layout.getString("width"), layout.getString("height")))
        // An id with no view gives an empty layout string.
        assertEquals("", UnityBridge.getBannerLayout("nothing-here"))

        UnityBridge.destroyBanner("banner-2")
        UnityBridge.destroyMrec("mrec-4")
        // Destroying hides each overlay and does not remove it, so both are still present as GONE.
        assertEquals(listOf(View.GONE, View.GONE), overlays.map { it.visibility })
        println("Banner: ${banner.names}, MREC: ${mrec.names}, MREC layout: $layout")
        backend.stop()
    }

    /** The analytics calls reach the backend, trackEvent reaches MAX, and revenue may be delivered at once. */
    @Test
    fun analyticsTrackEventAndRevenueDelivery() {
        val backend = backend()
        engineStarts(backend)
        // Each of these six calls becomes a backend event of its own type; they are waited for
        // together below.
        UnityBridge.logPurchaseEvent("gems", "USD", 4.99, "success", null, "order-1", """{"pack":"small"}""")
        UnityBridge.logSessionStartEvent(null)
        UnityBridge.logInstallEvent(null)
        UnityBridge.logImpressionEvent(0.01, "BANNER", "other", "network", null, null)
        UnityBridge.logFullStateUpdateEvent("""{"coins":10}""")
        UnityBridge.logPartialStateUpdateEvent("""{"coins":11}""")
        // trackEvent turns the JSON object into parameters for MAX: the null value is dropped, and
        // the array is kept as its JSON text.
        UnityBridge.trackEvent("purchase", """{"sku":"gems","count":2,"gone":null,"tags":["a"]}""")
        // Text that is not JSON is tracked with no parameters.
        UnityBridge.trackEvent("opened", "not json")
        val tracked = ShadowLog.getLogsForTag("AppLovinEventService").map { it.msg }
        assertTrue(tracked.containsAll(listOf("purchase {sku=gems, count=2, tags=[\"a\"]}", "opened {}")))
        val types = listOf("purchase", "sessionStart", "install", "impression", "fullStateUpdate", "partialStateUpdate")
        pump { postedEvents(backend).mapNotNull { it.string("eventType") }.containsAll(types) }

        val revenueThread = mutableListOf<Thread>()
        UnityBridge.setRevenueCallbackDelivery("Immediate")
        // The unknown name "immediately" is logged and leaves the earlier "Immediate" mode in
        // place, as the thread check below shows.
        UnityBridge.setRevenueCallbackDelivery("immediately")
        try {
            UnityBridge.loadInterstitial("inter-high", Recorder())
            pump { UnityBridge.isInterstitialReady("inter-high") }
            showAndWait { rec ->
                UnityBridge.showInterstitial("inter-high", null, null, object : GarsavanAdsShowCallback by rec {
                    // Records the thread the revenue callback runs on before handing it to the
                    // recorder.
                    override fun onAdRevenuePaid(ad: GarsavanAd) { revenueThread += Thread.currentThread(); rec.onAdRevenuePaid(ad) }
                })
            }
            pump { revenueThread.isNotEmpty() }
            // In immediate mode the revenue callback is not moved to the main thread.
            assertNotEquals(Looper.getMainLooper().thread, revenueThread.single())
            assertTrue(ShadowLog.getLogsForTag("UnityBridge").any { it.msg == "Unknown revenue callback delivery mode: immediately" })
        } finally {
            // The finally block restores posted delivery even when an assertion fails, so the mode
            // does not leak into other tests.
            UnityBridge.setRevenueCallbackDelivery("Posted")
        }
        backend.stop()
    }

    /** A holdout user's own units load with and without a bid floor (zero counts, negative keeps the default), then show. */
    @Test
    fun interstitialAndRewardedLoadWithAndWithoutBidFloorAndShow() {
        // The backend config is edited so that this user is in the holdout group.
        val backend = backend { it.replace("\"inHoldout\": false", "\"inHoldout\": true") }
        engineStarts(backend)
        UnityBridge.setInterstitialExtraParameter("my-inter", "mode", "quiet")
        val inter = Recorder()
        val rewarded = Recorder()
        // A floor of -1 keeps the default, so the interstitial log shows no floor parameter. The
        // rewarded ad's floor of 0 is sent, written as 0.00.
        UnityBridge.loadInterstitial("my-inter", -1.0, inter)
        UnityBridge.loadRewarded("my-rewarded", 0.0, rewarded)
        pump { "loaded" in inter.names && "loaded" in rewarded.names }
        assertTrue(ShadowLog.getLogsForTag("MaxRewardedAd").any { it.msg == "my-rewarded: extra parameter jC7Fp=0.00" })
        assertFalse(ShadowLog.getLogsForTag("MaxInterstitialAd").any { "jC7Fp" in it.msg })
        assertTrue(UnityBridge.isInterstitialReady("my-inter") && UnityBridge.isRewardedReady("my-rewarded"))
        // This local extra is set after the load and before the show.
        UnityBridge.setRewardedAdLocalExtraParameter("my-rewarded", "user", 7)

        val shown = showAndWait { UnityBridge.showRewarded("my-rewarded", "shop", "level=3", it) }
        assertTrue("rewarded" in shown.names)
        // MAX's log shows the show's placement and custom data for the rewarded ad.
        assertTrue(ShadowLog.getLogsForTag("MaxRewardedAd").any { it.msg == "my-rewarded: show at shop with custom data level=3" })
        val other = Recorder()
        // Loads another rewarded unit, this time with no floor argument.
        UnityBridge.loadRewarded("my-other", other)
        pump { "loaded" in other.names }
        showAndWait { UnityBridge.showInterstitial("my-inter", null, null, it) }
        backend.stop()
    }

    /** Logs, consent, do-not-sell, the tri-state consent statuses, CMP, the ad-review listener and MAX's tools. */
    @Test
    fun settingsConsentAndMaxTools() {
        val backend = backend()
        engineStarts(backend)
        val app = RuntimeEnvironment.getApplication()
        UnityBridge.setLogEnabled(true)
        UnityBridge.setHasUserConsent(true)
        UnityBridge.setDoNotSell(true)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app) && AppLovinPrivacySettings.isDoNotSell(app))
        // TCF values are read from the default shared preferences, the file named after the
        // package plus "_preferences".
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit().putString("IABTCF_VendorConsents", "01").commit()
        // In the vendor consent string, character n stands for vendor n, so "01" gives vendor 1 →
        // 0 and vendor 2 → 1. A purpose with no stored value gives -1.
        assertEquals(listOf(1, 0, -1), listOf(UnityBridge.getTcfVendorConsentStatus(2), UnityBridge.getTcfVendorConsentStatus(1), UnityBridge.getPurposeConsentStatus(1)))
        // Additional consent and special features with no stored value also give -1.
        assertEquals(listOf(-1, -1), listOf(UnityBridge.getAdditionalConsentStatus(89), UnityBridge.getSpecialFeatureOptInStatus(1)))
        cmpFlow().isEnabled = false
        // With the CMP flow off, no supported CMP is reported.
        assertFalse(UnityBridge.hasSupportedCmp())
        val cmp = mutableListOf<String?>()
        UnityBridge.showCmpForExistingUserWithCallback(object : GarsavanAdsShowCmpCallback { override fun onComplete(errorMessage: String?) { cmp += errorMessage } })
        UnityBridge.showCmpForExistingUser()
        pump { cmp.isNotEmpty() }
        // Only the call with a callback reports, once, with the "No supported CMP is integrated"
        // message.
        assertEquals(listOf<String?>("No supported CMP is integrated"), cmp)

        val reviewed = mutableListOf<String>()
        UnityBridge.setAdReviewCreativeIdListener(object : UnityAdReviewListener {
            override fun onCreativeIdGenerated(creativeId: String, ad: GarsavanAd) { reviewed += "$creativeId ${ad.adUnitId}" }
        })
        // A banner made through the public ads API, not through the bridge, still reaches the
        // bridge's listener.
        GarsavanSdk.ads.createBannerAdView("banner-2").apply { setListener(Recorder()); load() }
        pump { reviewed.isNotEmpty() }
        // The listener is cleared so later ads do not write into this test's list.
        UnityBridge.setAdReviewCreativeIdListener(null)

        UnityBridge.setExtraParameter("test_mode", "true")
        UnityBridge.showMediationDebugger()
        UnityBridge.setMuted(true)
        assertTrue(UnityBridge.isMuted() && !UnityBridge.isTablet())
        assertEquals("us", UnityBridge.getCountryCode())
        // Exactly one creative id was reported, and it was for banner-2.
        assertTrue(reviewed.single().endsWith(" banner-2"))
        backend.stop()
    }

    /**
     * The CMP flow settings live on the AppLovin SDK instance for the application, which all tests
     * share.
     */
    private fun cmpFlow() = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).settings.termsAndPrivacyPolicyFlowSettings
}
