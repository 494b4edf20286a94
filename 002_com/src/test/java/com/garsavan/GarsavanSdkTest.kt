package com.garsavan

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.awaitTrue
import com.garsavan.internal.realSleep
import com.lorrazo.analytics.PeriodicWorkUtility
import com.lorrazo.config.NativeConfig
import java.time.Duration
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GarsavanSdkTest {
    /** Analytics only, then a second start with MAX adds the ads; a start with another config is kept out, with its log. */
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

    /**
     * A sampled user's debug entries go to the log ingest of the host `customDomain` names (no token in the
     * source: sent without one), here the backend stand-in's, which refuses the API key; others get the no-op log.
     */
    @Test
    fun sampledUsersDebugLogReachesTheIngestAndOthersGetNone() {
        val backend = backend()
        val users = (1..1000).map { "user-$it" }
        val sampled = users.first { UserSampler.isSampled(it, 1) }
        resetSdk()
        GarsavanSdk.initialize(
            RuntimeEnvironment.getApplication(), config(backend, apiKey = "refused-key", userId = sampled),
            GarsavanMediationInfo(GarsavanMediationType.MAX, "sdk-key", emptyMap()), object : GarsavanInitCallback {}, null, null, null,
        )
        assertTrue(DependencyContainer.remoteDebugLog is RemoteDebugLogImpl)
        awaitTrue { backend.debugLogBatches().flatten().any { it.jsonObject.string("code") == "config_init_http_error" } }
        val entry = backend.debugLogBatches().flatten().map { it.jsonObject }.first { it.string("code") == "config_init_http_error" }
        println("Debug log entry at the ingest stand-in: $entry")
        assertEquals("error", entry.string("eventType"))
        assertEquals("401", entry.string("status"))
        assertEquals(sampled, entry.string("userId"))
        assertFalse(entry.containsKey("gaid"))

        startSdk(backend, null, userId = users.first { !UserSampler.isSampled(it, 1) })
        assertSame(RemoteDebugLog.Noop, DependencyContainer.remoteDebugLog)
        backend.stop()
    }

    /**
     * The host's part: the manifest's start-up provider created as Android creates it, once in a process. The process
     * lifecycle then follows the activity: fewer events than a batch go out when the app goes to the background; and
     * lorrazo's periodic works are enqueued on the WorkManager that the provider started (none while it is disabled).
     */
    @Test
    fun manifestProviderStartsProcessLifecycleAndWorkManager() {
        WorkManagerImpl.setDelegate(null) // a new process: no test WorkManager of an earlier test
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.garsavan.androidx-startup")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().lifecycle.currentState)
        val backend = backend()
        startSdk(backend, null)
        repeat(3) { GarsavanSdk.analytics.logCustomEvent("levelStarted", null) }
        realSleep(300)
        assertTrue(backend.eventBatches().isEmpty())
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
        awaitTrue { backend.eventBatches().size == 1 }
        assertEquals(3, backend.eventBatches()[0]["events"].toString().split("\"levelStarted\"").size - 1)
        println("In the background, the queue went out: ${backend.eventBatches()[0]}")
        backend.stop()

        val app = RuntimeEnvironment.getApplication()
        val settings = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        val work = { name: String -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get() }
        settings.putBoolean(NativeConfig.DISABLED_KEY, true)
        PeriodicWorkUtility.scheduleNow(app)
        assertTrue(work("CAPeriodicBatchAndSendWorker").isEmpty() && work("CAChargingWorker").isEmpty())
        settings.putBoolean(NativeConfig.DISABLED_KEY, false)
        PeriodicWorkUtility.scheduleNow(app)
        assertEquals(WorkInfo.State.ENQUEUED, work("CAPeriodicBatchAndSendWorker").single().state)
        assertTrue(work("CAChargingWorker").single().tags.contains("CAChargingWorker"))
    }
}
