package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse
import kotlinx.coroutines.flow.StateFlow

/** The backend config of this session: holdout or trial, mediation settings and the ad strategy. */
internal interface ConfigRepository {
    val initOutcome: InitOutcome?
    val mediationSettings: MediationSettings?
    val strategy: Strategy?
    val strategyUpdates: StateFlow<Int>
    val isHoldout: Boolean
    val requestId: String

    suspend fun init(): ConfigInitResult

    suspend fun refreshCache()
}

/** What [ConfigRepository.init] found, and where it came from. */
internal data class ConfigInitResult(
    val response: InitResponse,
    val isFromCache: Boolean,
    val cacheTimestamp: Long?,
    val mediationSettings: MediationSettings?,
    val adUnitsRegistered: AdUnitsRegistered?,
    val isFallbackUsed: Boolean = false,
    val didTimeout: Boolean,
    val seededFromCache: Boolean = false,
)
