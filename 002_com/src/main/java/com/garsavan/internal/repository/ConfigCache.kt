package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Configuration cache for local storage.
 *
 * Cache structure:
 * ```
 * CachedData {
 *     initResponse: ConfigInitResponse  // Always present
 *     strategyResponse: FetchStrategyResponse?  // Present after full save
 *     strategyRequestId: String?
 *     timestamp: Long
 * }
 * ```
 *
 * Cache TTL: 7 days
 */
internal class ConfigCache(
    private val localStorage: LocalStorage,
    private val timeProvider: TimeProvider,
    userId: String,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    // The key includes the user id, so each user has a separate entry.
    private val cacheKey = "config_cache_$userId"

    /**
     * Cached data structure.
     */
    @Serializable
    data class CachedData(
        val initResponse: ConfigInitResponse,
        val strategyResponse: FetchStrategyResponse? = null,
        val strategyRequestId: String? = null,
        val timestamp: Long
    )

    /**
     * Saves init response only.
     * @param initResponse The init response to cache
     */
    suspend fun save(initResponse: ConfigInitResponse) {
        /**
         * This replaces the whole stored entry, so any strategy response and request id saved
         * earlier are dropped.
         */
        val data = CachedData(
            initResponse = initResponse,
            strategyResponse = null,
            strategyRequestId = null,
            timestamp = timeProvider.currentTimeMillis()
        )
        persist(data)
    }

    /**
     * Saves init response and strategy response.
     * @param initResponse The init response to cache
     * @param strategyResponse The strategy response to cache
     * @param strategyRequestId The request id belonging to the strategy response
     */
    suspend fun save(initResponse: ConfigInitResponse, strategyResponse: FetchStrategyResponse, strategyRequestId: String) {
        val data = CachedData(
            initResponse = initResponse,
            strategyResponse = strategyResponse,
            strategyRequestId = strategyRequestId,
            timestamp = timeProvider.currentTimeMillis()
        )
        persist(data)
    }

    private suspend fun persist(data: CachedData) {
        try {
            val jsonData = json.encodeToString(CachedData.serializer(), data)
            localStorage.put(cacheKey, jsonData)
            GarsavanLogger.info("ConfigCache", "Cache saved")
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so callers cannot tell whether the cache was
            // written.
            GarsavanLogger.warn("ConfigCache", "Failed to save cache: ${e.message}", e)
        }
    }

    /**
     * Gets the cached data if valid and not expired.
     * @return Cached data or null if invalid/missing/expired
     */
    suspend fun get(): CachedData? {
        return getCachedData()
    }

    private suspend fun getCachedData(): CachedData? {
        try {
            // An empty default stands for a missing key. A stored empty value is also treated as
            // no cache.
            val jsonData = localStorage.get(cacheKey, "")

            if (jsonData.isEmpty()) {
                return null
            }

            val data = json.decodeFromString<CachedData>(jsonData)

            // Check TTL (7 days = 604,800,000 ms)
            val age = timeProvider.currentTimeMillis() - data.timestamp
            // An entry exactly 7 days old (604,800,000 ms) already counts as expired. A timestamp
            // in the future gives a negative age and passes as valid. An expired entry stays in
            // storage until the next save overwrites it.
            if (age >= 604800000L) {
                GarsavanLogger.info("ConfigCache", "Cache expired (age: ${age / 1000 / 60 / 60}h)")
                return null
            }

            return data
        } catch (e: Exception) {
            // A decode or storage failure yields null, the same as a missing entry.
            GarsavanLogger.warn("ConfigCache", "Failed to read cache: ${e.message}", e)
            return null
        }
    }
}
