/*
 * Serializable record of a time unit with optional amount and limit values, each null when absent.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdLimit(
    val unit: TimeUnit,
    val amount: Int? = null,
    val limit: Int? = null,
) {
    /**
     * A null amount or limit prints as the text null.
     */
    override fun toString(): String = "{unit: $unit, amount: $amount, limit: $limit}"
}
