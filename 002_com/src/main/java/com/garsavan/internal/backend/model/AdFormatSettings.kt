package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/** A format's strategy settings; a missing one takes the strategy's default. */
@Serializable
data class AdFormatSettings(
    val cooldownSeconds: Int? = null,
    val lowCpmShowPercentage: Float? = null,
    val swapRvInter: Boolean? = null,
)
