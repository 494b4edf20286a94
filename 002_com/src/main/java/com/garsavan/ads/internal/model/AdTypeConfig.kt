package com.garsavan.ads.internal.model

/**
 * Per-format ad configuration built from the strategy response.
 * Converted from the wire-format models in `com.garsavan.internal.backend.model`.
 */
internal data class AdTypeConfig(
    val adUnits: List<AdUnit>,
    val cooldownSeconds: Int,
    val lowCpmShowPercentage: Float,
    val swapRvInter: Boolean,
)
