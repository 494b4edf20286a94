/*
 * Tests the MAX functions the SDK exposes: consent set through the SDK's privacy settings, both
 * outcomes of the CMP flow, and the ad-review creative-id listener across a real interstitial
 * show, with the events that show posts.
 */
package com.garsavan

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxFunctionsTest {
    /** MAX's consent, CMP and the ad-review listener of a shown ad (the other MAX functions run through the bridge, in UnityBridgeTest). */
    @Test
    fun maxFunctionsWork() {
        val backend = backend()
        startSdk(backend, GarsavanMediationType.MAX)
        val app = RuntimeEnvironment.getApplication()
        val max = GarsavanSdk.ads.max

        // Consent set through the SDK's own privacy settings must show up in MAX's getters.
        GarsavanAds.privacySettings.setHasUserConsent(true, app)
        assertTrue(max.hasUserConsent() && max.isUserConsentSet())

        val cmp = mutableListOf<String?>()
        // The CMP flow needs a current activity; the provider builds a new one on each call.
        DependencyContainer.setCurrentActivityProvider { activity() }
        AppLovinSdk.getInstance(app).settings.termsAndPrivacyPolicyFlowSettings.isEnabled = true
        // With the terms flow enabled, the callback gets a null error, recorded as "done".
        max.showCmpForExistingUserWithCallback { cmp += it ?: "done" }
        AppLovinSdk.getInstance(app).settings.termsAndPrivacyPolicyFlowSettings.isEnabled = false
        assertFalse(max.hasSupportedCmp())
        // With the flow disabled there is no supported CMP, so the callback gets the error text.
        max.showCmpForExistingUserWithCallback { cmp += it }
        // Both callbacks may arrive through the main looper, so the test waits for two entries.
        pump { cmp.size == 2 }
        assertEquals(listOf("done", "No supported CMP is integrated"), cmp)


        val reviewed = mutableListOf<Pair<String, GarsavanAd>>()
        max.setAdReviewCreativeIdListener { creativeId, ad -> reviewed += creativeId to ad }
        val load = Recorder()
        GarsavanSdk.ads.loadInterstitial("inter-high", load)
        pump { "loaded" in load.names }
        val show = showAndWait { GarsavanSdk.ads.showInterstitial(activity(), "inter-high", null, null, it) }
        pump { reviewed.isNotEmpty() && "hidden" in show.names }
        // The creative id the listener got must be that of the displayed ad.
        assertEquals(show.ad("displayed").creativeId, reviewed.single().first)
        pump { postedEvents(backend).map { it.string("eventType") }.containsAll(listOf("adReviewCreativeIdGenerated", "estimatedAdRevenue")) }
        // `single` proves one revenue event; it carries the consent set earlier as the string
        // "true".
        assertEquals("true", postedEvents(backend).single { it.string("eventType") == "estimatedAdRevenue" }.string("hasUserConsent"))
        backend.stop()
    }
}
