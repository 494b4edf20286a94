package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.di.DependencyContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GarsavanSdkTest {
    /** Job 1: analytics only, then a second start with MAX adds the ads; a start with another config is kept out, with its log. */
    @Test
    fun analyticsOnlyStartIsUpgradedWithMaxAndAnotherConfigIsKeptOut() {
        val backend = backend()
        startSdk(backend, null)
        assertNull(DependencyContainer.mediationType)
        GarsavanSdk.analytics.logCustomEvent("levelStarted", null)

        val app = RuntimeEnvironment.getApplication()
        val max = GarsavanMediationInfo(GarsavanMediationType.MAX, "sdk-key", emptyMap())
        GarsavanSdk.initialize(app, config(backend), max, object : GarsavanInitCallback {}, null, null, null)
        pump { adsStarted() }
        assertEquals(GarsavanMediationType.MAX, DependencyContainer.mediationType)
        assertTrue(GarsavanSdk.ads.max.isSuccessfullyInitialized())
        assertEquals("US", DependencyContainer.mediationInitializer.countryCode)
        println("MAX started: country ${GarsavanSdk.ads.max.getCountryCode()}, holdout ${DependencyContainer.configRepository.isHoldout}")

        GarsavanSdk.initialize(app, config(backend, apiKey = "other-key"), max, object : GarsavanInitCallback {}, null, null, null)
        assertTrue(ShadowLog.getLogsForTag("DependencyContainer").any { "different GarsavanInitConfig" in it.msg })
        pump { postedEvents(backend).any { it.string("eventType") == "levelStarted" } }
        backend.stop()
    }

    /** The remote debug log is built for sampled users only; the others get the no-op one. */
    @Test
    fun onlySampledUsersGetTheRemoteDebugLog() {
        val backend = backend()
        val users = (1..1000).map { "user-$it" }
        startSdk(backend, null, userId = users.first { UserSampler.isSampled(it, 1) })
        assertTrue(DependencyContainer.remoteDebugLog is RemoteDebugLogImpl)
        startSdk(backend, null, userId = users.first { !UserSampler.isSampled(it, 1) })
        assertSame(RemoteDebugLog.Noop, DependencyContainer.remoteDebugLog)
        backend.stop()
    }
}
