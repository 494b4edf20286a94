package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.Serializable

/** The ad units of a strategy per format; interstitial and rewarded are always present, maybe empty. */
@Serializable
data class StrategyAdUnits(
    val interstitial: List<AdUnit> = emptyList(),
    val rewarded: List<AdUnit> = emptyList(),
    val banner: List<AdUnit>? = null,
    val mrec: List<AdUnit>? = null,
    val appOpen: List<AdUnit>? = null,
)
