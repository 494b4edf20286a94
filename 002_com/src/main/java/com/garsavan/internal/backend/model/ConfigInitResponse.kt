package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The init answer: holdout or trial, each mediation's settings, and the registered ad units. */
@Serializable
internal data class ConfigInitResponse(
    val inHoldout: Boolean,
    val applovin: ApplovinMediationSettings? = null,
    val levelplay: LevelPlayMediationSettings? = null,
    val adUnitsRegistered: AdUnitsRegistered? = null,
) {
    @Serializable
    data class ApplovinMediationSettings(
        val autoRetryHighCpm: Boolean = false,
        val backToBackHighCpm: Boolean = false,
        val overrideBidFloorKey: String? = null,
    )
}
