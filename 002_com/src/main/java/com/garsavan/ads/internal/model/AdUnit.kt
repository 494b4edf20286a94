package com.garsavan.ads.internal.model

import kotlinx.serialization.Serializable

/**
 * Every field except adUnitId has a default, so serialized payloads may omit them.
 */
@Serializable
data class AdUnit(
    val adUnitId: String,
    val mediator: String = "",
    val isFallback: Boolean = false,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val inCooldownGroup: Boolean = false,
    /** The unit's rank among the strategy's units; the lowest is elected fallback first. */
    val priority: Int = 0,
) {
    /** True when the ad unit id is not blank. */
    val hasUsableAdUnitId: Boolean get() = adUnitId.isNotBlank()
}
