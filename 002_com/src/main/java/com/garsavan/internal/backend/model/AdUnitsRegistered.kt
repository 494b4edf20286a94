package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** The ad units registered for the app on the backend, per format. */
@Serializable
data class AdUnitsRegistered(
    val interstitial: List<RegisteredAdUnit> = emptyList(),
    val rewarded: List<RegisteredAdUnit> = emptyList(),
    val banner: List<RegisteredAdUnit> = emptyList(),
    val mrec: List<RegisteredAdUnit> = emptyList(),
    val appOpen: List<RegisteredAdUnit> = emptyList(),
)
