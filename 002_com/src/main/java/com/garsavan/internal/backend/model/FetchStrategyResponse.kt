/*
 * Serializable fetch-strategy response; its settings and ad units may each be absent when
 * decoding.
 */
package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.Serializable

@Serializable
internal data class FetchStrategyResponse(
    val settings: StrategySettings? = null,
    val adUnits: StrategyAdUnits? = null,
) {
    /**
     * False when adUnits is null; comparing with true turns the nullable let result into a plain
     * Boolean.
     */
    fun hasAdUnits(): Boolean =
        adUnits?.let {
            it.interstitial.any { adUnit: AdUnit -> adUnit.hasUsableAdUnitId } ||
                it.rewarded.any { adUnit: AdUnit -> adUnit.hasUsableAdUnitId }
        } == true
}
