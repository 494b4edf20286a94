/*
 * Tests `ConfigRepositoryImpl` wired to the local backend through `ConfigApiClient`, a
 * `ConfigCache` on the pipeline's storage, and a shared `TestClock` the tests move by hand. The
 * tests cover `init`'s three outcomes: fresh from the backend, from cache after a refused key
 * within the cache's 7-day life, and forced holdout once that life ends. They also cover the
 * strategy refresh, which `refreshCache` limits to once per 120 s and skips for holdout users.
 * JUnit makes a new instance per test, so each test gets its own backend, pipeline and clock.
 */
package com.garsavan.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepositoryImpl
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    private val backend = startBackend()
    private val pipeline = Pipeline(backend.baseUrl)
    /**
     * The cast lets tests set `now` directly; time passes only when a test moves it.
     */
    private val clock = pipeline.clock as TestClock

    /**
     * The api key is the one thing tests vary: a refused key drives the fallback paths. The
     * request id is built from the clock, so a test can predict it.
     */
    private fun repository(apiKey: String = "demo-key") = ConfigRepositoryImpl(
        ConfigApiClient(apiKey, "demo-app", pipeline.endpoint),
        ConfigCache(pipeline.storage, clock, "user-1"),
        GarsavanMediationType.MAX, "user-1", "2.5.2", null, TimeZone.getDefault(), Locale.getDefault(), clock,
        pipeline.deviceInfo, { true }, { "request-${clock.now}" }, { RemoteDebugLog.Noop },
    )

    /** A fresh init from the backend, then the strategy refresh, at most every 120 s. */
    @Test
    fun freshInitThenStrategyRefreshAtMostEveryTwoMinutes() = runBlocking {
        val repository = repository()
        val result = repository.init()
        assertEquals(InitOutcome.FRESH, repository.initOutcome)
        assertEquals(InitResponse.Trial(isFromCache = false, cacheTimestamp = null), result.response)
        assertEquals(MediationSettings(false, true, "jC7Fp"), result.mediationSettings)
        // The example config registers two interstitial units.
        assertEquals(2, result.adUnitsRegistered!!.interstitial.size)

        repository.refreshCache()
        // `strategyUpdates` counts strategy fetches, so it shows whether a refresh went to the
        // backend.
        assertEquals(1, repository.strategyUpdates.value)
        val interstitial = repository.strategy!!.configFor(GarsavanAdFormatType.INTER)
        assertEquals(30, interstitial.cooldownSeconds)
        assertEquals(listOf("inter-high", "inter-fallback"), interstitial.adUnits.map { it.adUnitId })
        // The request id comes from the lambda given above, evaluated at the clock's current time.
        assertEquals("request-${clock.now}", repository.requestId)

        // 119,999 ms after the first refresh is 1 ms short of 120 s, so no fetch happens; one more
        // ms reaches 120,000 and the count goes to 2.
        clock.now += 119_999
        repository.refreshCache()
        assertEquals(1, repository.strategyUpdates.value)
        clock.now += 1
        repository.refreshCache()
        assertEquals(2, repository.strategyUpdates.value)
        backend.stop()
    }

    @Test
    fun failedInitUsesTheCacheUntilItsTtlThenForcesHoldout() = runBlocking {
        val online = repository()
        online.init()
        online.refreshCache() // saves init and strategy for the next session
        val savedAt = clock.now

        // 1 ms before the cache's 7-day life ends.
        clock.now = savedAt + 604_799_999
        // The backend refuses the key (401), so init falls back.
        val cached = repository(apiKey = "revoked-key")
        val fromCache = cached.init()
        assertEquals(InitOutcome.CACHE, cached.initOutcome)
        // The cache timestamp reported is the clock time when the first repository saved.
        assertEquals(InitResponse.Trial(isFromCache = true, cacheTimestamp = savedAt), fromCache.response)
        assertTrue(fromCache.seededFromCache)
        assertEquals("inter-high", cached.strategy!!.configFor(GarsavanAdFormatType.INTER).adUnits[0].adUnitId)

        // Exactly at 604,800,000 ms the cache is no longer used, so the limit is exclusive.
        clock.now = savedAt + 604_800_000
        val expired = repository(apiKey = "revoked-key")
        val forced = expired.init()
        assertEquals(InitOutcome.FORCE_HOLDOUT, expired.initOutcome)
        assertEquals(InitResponse.Holdout(isFromCache = false, cacheTimestamp = null), forced.response)
        assertTrue(expired.isHoldout && forced.isFallbackUsed)
        // A forced holdout has no strategy, even though one was saved.
        assertNull(expired.strategy)
        backend.stop()
    }

    @Test
    fun holdoutAnswerIsKeptAndGetsNoStrategy() = runBlocking {
        // Edits the backend's config so that it answers holdout.
        backend.configFile.writeText(backend.configFile.readText().replace("\"inHoldout\": false", "\"inHoldout\": true"))
        val repository = repository()
        assertEquals(InitResponse.Holdout(isFromCache = false, cacheTimestamp = null), repository.init().response)
        assertEquals(InitOutcome.FRESH, repository.initOutcome)
        repository.refreshCache()
        assertTrue(repository.isHoldout)
        assertNull(repository.strategy)
        // The refresh did not fetch a strategy for a holdout user, so the count stays at 0.
        assertEquals(0, repository.strategyUpdates.value)
        backend.stop()
    }
}
