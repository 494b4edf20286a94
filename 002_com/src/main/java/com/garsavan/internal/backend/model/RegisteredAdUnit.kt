/*
 * Serializable pairing of a mediator with an ad unit ID, optionally flagged fallback.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisteredAdUnit(
    val mediator: String,
    val adUnitId: String,
    val isFallback: Boolean = false
)
