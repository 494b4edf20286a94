package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.RequestPolicy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Implementation of ConfigRepository.
 *
 * Handles config initialization, caching, and registered ad units.
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val unitySdkVersion: String?,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isNetworkAvailable: () -> Boolean,
    private val uniqueIdGenerator: () -> String,
    private val remoteDebugLog: () -> RemoteDebugLog,
) : ConfigRepository {

    /**
     * null until init() has run.
     */
    override var initOutcome: InitOutcome? = null
        private set

    /**
     * The init response most recently saved to `ConfigCache`, used to skip
     * saving the same response again.
     */
    @Volatile private var lastCachedInit: ConfigInitResponse? = null

    /**
     * Wall-clock time of the last background refresh attempt, used to cap the
     * background strategy refresh at once every [STRATEGY_REFRESH_INTERVAL_MS].
     * null = never attempted (first refresh this process takes it immediately).
     */
    @Volatile private var lastStrategyFetchTime: Long? = null

    override var mediationSettings: MediationSettings? = null
        private set

    private var registeredAdUnits: AdUnitsRegistered? = null

    /**
     * The last fresh (non-cached) init response. A cache load never sets it, so
     * the background refresh fetches one when it is missing.
     */
    @Volatile private var successfulInitResponse: ConfigInitResponse? = null

    /**
     * The active ad-unit strategy, seeded from a TRIAL strategy response; null
     * until one is seeded.
     */
    @Volatile override var strategy: Strategy? = null
        private set

    /**
     * Set at most once per instance, after the first successful rescue refresh.
     */
    private var rescueCacheSignalled = false

    /**
     * Starts at 0. Only its changes carry meaning, not its value.
     */
    private val _strategyUpdates = MutableStateFlow(0)

    /** Counter bumped every time a new strategy is seeded. */
    override val strategyUpdates: StateFlow<Int> = _strategyUpdates

    /** Guards against concurrent background refreshes running at the same time. */
    private val refreshInProgress = AtomicBoolean(false)

    /**
     * Holdout flag mirrored from the last applied init response. Starts true and
     * is forced true when init fails with no cache to fall back to; the
     * background refresh ([refreshCache]) never writes it.
     */
    private var holdout: Boolean = true

    /** Returns whether the app is in holdout mode. */
    override val isHoldout: Boolean get() = holdout

    /**
     * Lazily generated once per instance; used as the request id when no
     * strategy request id is available.
     */
    private val sessionRequestId: String by lazy { uniqueIdGenerator() }

    /** The request id of the Fetch Strategy call for the active strategy, falling
     * back to the per-process SDK id when no strategy has been fetched. */
    override val requestId: String
        get() = strategy?.requestId ?: sessionRequestId

    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")

        // Init API gets a hard cap of FAST_INIT_TIMEOUT_MS. withTimeoutOrNull returns
        // null on timeout, but also when fetchInitOnce itself returns null (failure).
        // Track 'onTime' inside the block so we can distinguish the two below — both
        // paths fall through to cache-or-force-HOLDOUT.
        var onTime = false
        val response = withTimeoutOrNull(FAST_INIT_TIMEOUT_MS.toLong()) {
            val result = fetchInitOnce(ConfigApiClient.FAST_POLICY)
            onTime = true
            result
        }
        // True only when the block never finished. A fetch that fails after 1s sets onTime and
        // returns null, so didTimeout is false. A fetch still hanging at 5000ms leaves onTime
        // false, so didTimeout is true.
        val didTimeout = response == null && !onTime
        if (didTimeout) {
            GarsavanLogger.warn(TAG, "Init API timed out after ${FAST_INIT_TIMEOUT_MS}ms")
        }

        // If API failed/timed out/skipped offline, try cache immediately
        if (response == null) {
            GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")
            val cachedData = cacheManager.get()
            if (cachedData != null) {
                GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${cachedData.timestamp})")
                val base = applyInitResponse(
                    response = cachedData.initResponse,
                    fromCache = true,
                    cachedAt = cachedData.timestamp,
                    didTimeout = didTimeout,
                )
                // Warm start: seed the cached TRIAL strategy, if any.
                return base.copy(seededFromCache = seedTrialStrategyFromCache(cachedData))
            }
            GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")
            remoteDebugLog().error(
                code = "config_init_forced_holdout",
                message = "Config Init API failed and no valid cache; forcing HOLDOUT",
                context = mapOf("didTimeout" to didTimeout, "online" to isNetworkAvailable()),
            )
            // No init response and no cache: force HOLDOUT.
            holdout = true
            // mediationSettings and registeredAdUnits are left as they were, which on a first init
            // is null.
            initOutcome = InitOutcome.FORCE_HOLDOUT
            return ConfigInitResult(
                response = InitResponse.Holdout(isFromCache = false, cacheTimestamp = null),
                isFromCache = false,
                cacheTimestamp = null,
                mediationSettings = null,
                adUnitsRegistered = null,
                isFallbackUsed = true,
                didTimeout = didTimeout,
            )
        }
        val base = applyInitResponse(
            response = response,
            fromCache = false,
            cachedAt = null,
            didTimeout = false,
        )
        // Warm start for TRIAL inits: seed the cached TRIAL strategy so it is
        // available before the background refresh runs.
        val seeded = when {
            // HOLDOUT inits never warm-start a strategy.
            response.inHoldout -> false
            else -> seedTrialStrategyFromCache(cacheManager.get())
        }
        return base.copy(seededFromCache = seeded)
    }

    /**
     * One Init API attempt through the shared fail-soft wrapper. Returns null on
     * any failure (offline, exception, failed result) — callers then fall back to cache or force HOLDOUT.
     */
    private suspend fun fetchInitOnce(policy: RequestPolicy): ConfigInitResponse? =
        guardedApiCall(
            offlineLog = "Device offline, skipping Init API call",
            errorLabel = "Init API error",
        ) {
            configApiClient.fetchInit(buildInitRequest(), policy)
        }

    /**
     * Shared fail-soft wrapper for [fetchInitOnce] and [fetchStrategyOnce]:
     * guards on [isNetworkAvailable], catches all non-cancellation failures,
     * and surfaces a failed [Result] as null. Each call site maps the null
     * result to its own fallback (cache/force-HOLDOUT for init, non-blocking
     * for strategy). [CancellationException] is deliberately rethrown so
     * caller scopes can cancel.
     */
    private suspend fun <T> guardedApiCall(
        offlineLog: String,
        errorLabel: String,
        block: suspend () -> Result<T>,
    ): T? {
        // Offline skips the call entirely, so no request is attempted.
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, offlineLog)
            return null
        }
        return try {
            block().getOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "$errorLabel: ${e.message}")
            null
        }
    }

    /**
     * Builds the init API request body. Shared between the init path and the
     * background refresh path so the two cannot drift.
     */
    private fun buildInitRequest(): ConfigInitRequest = ConfigInitRequest(
        userId = userId,
        deviceInfo = createDeviceInfo(deviceInfoProvider.getCountry() ?: ""),
    )

    /** Builds the Fetch Strategy request body for a given [requestId]/[country]. */
    private fun buildStrategyRequest(requestId: String, country: String): FetchStrategyRequest =
        FetchStrategyRequest(
            userId = userId,
            requestId = requestId,
            deviceInfo = createDeviceInfo(country),
        )

    /**
     * Seeds the active strategy from a TRIAL response and bumps [strategyUpdates] to
     * signal the change.
     */
    private fun seedStrategy(requestId: String, response: FetchStrategyResponse) {
        // Assigned before the counter bump, so a collector reacting to the new count reads the new
        // strategy.
        strategy = Strategy.fromResponse(requestId, response)
        _strategyUpdates.update { it + 1 }
    }

    private fun extractMediationSettings(response: ConfigInitResponse): MediationSettings? =
        when (mediationType) {
            // Each mediation type reads only its own block. A missing block gives null settings.
            GarsavanMediationType.MAX -> response.applovin?.let {
                MediationSettings(
                    autoRetryHighCpmEnabled = it.autoRetryHighCpm,
                    backToBackHighCpmEnabled = it.backToBackHighCpm,
                    overrideBidFloorKey = it.overrideBidFloorKey?.ifBlank { null } ?: "jC7Fp",
                )
            }

            // LevelPlay settings carry no bid floor key.
            GarsavanMediationType.LevelPlay -> response.levelplay?.let {
                MediationSettings(
                    autoRetryHighCpmEnabled = it.autoRetryHighCpm,
                    backToBackHighCpmEnabled = it.backToBackHighCpm,
                )
            }
        }

    /**
     * Applies the given init response to the in-memory state and returns the
     * freshly-built [ConfigInitResult].
     */
    private suspend fun applyInitResponse(
        response: ConfigInitResponse,
        fromCache: Boolean,
        cachedAt: Long?,
        didTimeout: Boolean,
    ): ConfigInitResult {
        // Only a fresh init becomes the base for the background refresh; a cache
        // load leaves it unset so the refresh fetches a fresh one.
        holdout = response.inHoldout
        if (!fromCache) successfulInitResponse = response
        registeredAdUnits = response.adUnitsRegistered
        mediationSettings = extractMediationSettings(response)

        initOutcome = if (fromCache) InitOutcome.CACHE else InitOutcome.FRESH

        val initResponse = if (response.inHoldout) {
            InitResponse.Holdout(isFromCache = fromCache, cacheTimestamp = cachedAt)
        } else {
            InitResponse.Trial(isFromCache = fromCache, cacheTimestamp = cachedAt)
        }

        return ConfigInitResult(
            response = initResponse,
            isFromCache = fromCache,
            cacheTimestamp = cachedAt,
            mediationSettings = mediationSettings,
            adUnitsRegistered = registeredAdUnits,
            didTimeout = didTimeout,
        )
    }


    /**
     * Whether the periodic background strategy refresh is due: never attempted this
     * process, or the cadence interval has elapsed since the last attempt. Pure
     * read of cadence state.
     */
    private fun isStrategyRefreshDue(): Boolean =
        lastStrategyFetchTime?.let {
            // Example: last=1_000_000, now=1_119_999 gives 119_999, so it is not due. At
            // now=1_120_000 it is due.
            timeProvider.currentTimeMillis() - it >= STRATEGY_REFRESH_INTERVAL_MS
        } ?: true

    /**
     * Triggers a background refresh of the cached init response
     * so the next app session starts with fresh data.
     *
     * This is a best-effort background operation - errors are logged but
     * don't affect the current session.
     */
    override suspend fun refreshCache() {
        // Only one refresh runs at a time. A concurrent caller returns at once without waiting for
        // the running one.
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Cache refresh already in progress, skipping")
            return
        }

        try {
            if (isStrategyRefreshDue()) {
                try {
                    attemptCacheRefresh()
                } finally {
                    // Every attempt, successful or not, starts a new cooldown period.
                    lastStrategyFetchTime = timeProvider.currentTimeMillis()
                }
            } else {
                GarsavanLogger.debug(TAG, "Cache refresh skipped - within cooldown period")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.debug(TAG, "Cache refresh failed (non-blocking): ${e.message}")
        } finally {
            // Cleared in finally so cancellation or failure cannot block all later refreshes.
            refreshInProgress.set(false)
        }
    }

    /**
     * One background pass: make sure a fresh init response is available, fetch
     * a new strategy unless both the session and the init are HOLDOUT, and save
     * the result to the cache for the next session. A TRIAL session also adopts
     * the fetched strategy in memory.
     *
     * On a rescue run (init did not come fresh from the API this session)
     * success is signalled once per process via the debug log.
     */
    private suspend fun attemptCacheRefresh() {
        // Read before the baseline fetch below can set successfulInitResponse. CACHE,
        // FORCE_HOLDOUT and a null outcome (init not yet run) all count as rescue runs.
        val isRescueRun = initOutcome != InitOutcome.FRESH
        // A cache load or force-HOLDOUT leaves successfulInitResponse null —
        // fetch one here so the refresh still runs.
        val baseline = successfulInitResponse
            ?: fetchInitOnce(ConfigApiClient.BACKGROUND_POLICY)?.also {
                successfulInitResponse = it
            }
            ?: return

        // holdout is never written by the refresh, so the session keeps its mode even when the
        // fetched baseline differs.
        val wasHoldout = holdout
        // Only a non-HOLDOUT session adopts the fetched strategy in memory.
        val shouldSeed = !wasHoldout
        // HOLDOUT in both the session and the refreshed init: no strategy is fetched.
        val fetched = if (wasHoldout && baseline.inHoldout) {
            // A HOLDOUT session with a TRIAL baseline still fetches a strategy, so the next
            // session's cache has one, but it is not seeded now.
            null
        } else {
            // A new id for each fetch. It is saved with the response so a later warm start reuses
            // it as the requestId.
            val newRequestId = uniqueIdGenerator()
            fetchStrategyOnce(newRequestId)
                ?.takeIf { it.hasAdUnits() }
                ?.let { newRequestId to it }
        }

        if (fetched == null) {
            // A TRIAL session with no strategy leaves the cache, lastCachedInit and the rescue
            // signal untouched, so a later pass can retry.
            if (shouldSeed) {
                GarsavanLogger.warn(TAG, "Cache refresh: strategy unavailable, leaving cache for retry")
                return
            }
            // This exact init response is already persisted.
            if (baseline === lastCachedInit) return
            cacheManager.save(baseline)
            lastCachedInit = baseline
        } else {
            val (strategyRequestId, strategyResponse) = fetched
            // Saved even when baseline is lastCachedInit, because the strategy part is new.
            cacheManager.save(baseline, strategyResponse, strategyRequestId)
            lastCachedInit = baseline
            if (shouldSeed) seedStrategy(strategyRequestId, strategyResponse)
        }

        GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
        if (isRescueRun && !rescueCacheSignalled) {
            rescueCacheSignalled = true
            remoteDebugLog().info(
                code = "config_init_cache_refreshed",
                message = "Background config cache refresh succeeded after first-init fallback",
            )
        }
    }

    /**
     * Warm start: populates [strategy] from the cached TRIAL strategy response,
     * if the cache has one and its init is not HOLDOUT. Returns whether a
     * strategy was seeded.
     */
    private fun seedTrialStrategyFromCache(data: ConfigCache.CachedData?): Boolean {
        if (data == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: no cache")
            return false
        }
        if (data.initResponse.inHoldout) {
            GarsavanLogger.info(TAG, "Warm start skipped: cached init is HOLDOUT")
            return false
        }
        val response = data.strategyResponse
        if (response == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: cache has no strategy")
            return false
        }
        // Without a stored id, the seeded strategy uses sessionRequestId, so requestId stays the
        // same as before seeding.
        val requestId = data.strategyRequestId ?: sessionRequestId
        seedStrategy(requestId, response)
        GarsavanLogger.info(TAG, "Warm start: seeded cached TRIAL strategy (requestId=$requestId)")
        return true
    }

    /**
     * One Fetch Strategy attempt for [requestId] through the shared fail-soft
     * wrapper. Returns null on any failure.
     */
    private suspend fun fetchStrategyOnce(requestId: String): FetchStrategyResponse? =
        guardedApiCall(
            offlineLog = "Device offline, skipping Fetch Strategy API call",
            errorLabel = "Fetch Strategy error",
        ) {
            configApiClient.fetchStrategy(
                buildStrategyRequest(requestId, deviceInfoProvider.getCountry() ?: ""),
            )
        }

    /**
     * Positional arguments, so their order must match the ConfigDeviceInfo constructor.
     */
    private fun createDeviceInfo(country: String): ConfigDeviceInfo =
        ConfigDeviceInfo(
            timeZone.id,
            locale.toLanguageTag(),
            version,
            unitySdkVersion,
            country,
            "android",
        )

    companion object {
        private const val TAG = "ConfigRepository"
        // 5000ms hard cap for the first Init API call.
        private const val FAST_INIT_TIMEOUT_MS = 5000
        // 120000ms is two minutes between background strategy attempts.
        private const val STRATEGY_REFRESH_INTERVAL_MS = 120000L
    }
}
