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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MaxFunctionsTest {
    /** Job 4: MAX's consent, TCF, CMP, settings and tools, and the ad-review listener of a shown ad. */
    @Test
    fun maxFunctionsWork() {
        val backend = backend()
        startSdk(backend, GarsavanMediationType.MAX)
        val app = RuntimeEnvironment.getApplication()
        val max = GarsavanSdk.ads.max

        GarsavanAds.privacySettings.setHasUserConsent(true, app)
        assertTrue(max.hasUserConsent() && max.isUserConsentSet())
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit()
            .putString("IABTCF_VendorConsents", "0101").putString("IABTCF_AddtlConsent", "1~7.89").commit()
        assertEquals(listOf(true, false, true, null), listOf(max.getTcfVendorConsentStatus(2), max.getTcfVendorConsentStatus(3), max.getAdditionalConsentStatus(89), max.getPurposeConsentStatus(1)))

        val cmp = mutableListOf<String?>()
        DependencyContainer.setCurrentActivityProvider { activity() }
        AppLovinSdk.getInstance(app).settings.termsAndPrivacyPolicyFlowSettings.isEnabled = true
        max.showCmpForExistingUserWithCallback { cmp += it ?: "done" }
        AppLovinSdk.getInstance(app).settings.termsAndPrivacyPolicyFlowSettings.isEnabled = false
        assertFalse(max.hasSupportedCmp())
        max.showCmpForExistingUserWithCallback { cmp += it }
        pump { cmp.size == 2 }
        assertEquals(listOf("done", "No supported CMP is integrated"), cmp)

        max.setMuted(true)
        assertTrue(max.isMuted())
        assertFalse(max.isTablet())
        assertEquals("us", max.getCountryCode())
        max.showMediationDebugger()
        max.trackEvent("purchase", mapOf("sku" to "gems"))
        assertTrue(ShadowLog.getLogsForTag("AppLovinEventService").any { it.msg == "purchase {sku=gems}" })
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").any { it.msg == "mediation debugger shown" })

        val reviewed = mutableListOf<Pair<String, GarsavanAd>>()
        max.setAdReviewCreativeIdListener { creativeId, ad -> reviewed += creativeId to ad }
        val load = Recorder()
        GarsavanSdk.ads.loadInterstitial("inter-high", load)
        pump { "loaded" in load.names }
        val show = showAndWait { GarsavanSdk.ads.showInterstitial(activity(), "inter-high", null, null, it) }
        pump { reviewed.isNotEmpty() && "hidden" in show.names }
        assertEquals(show.ad("displayed").creativeId, reviewed.single().first)
        pump { postedEvents(backend).map { it.string("eventType") }.containsAll(listOf("adReviewCreativeIdGenerated", "estimatedAdRevenue")) }
        assertEquals("true", postedEvents(backend).single { it.string("eventType") == "estimatedAdRevenue" }.string("hasUserConsent"))
        backend.stop()
    }
}
