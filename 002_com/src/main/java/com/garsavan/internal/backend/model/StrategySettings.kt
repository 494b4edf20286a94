/*
 * Serializable model holding optional settings for five ad formats, one AdFormatSettings field per
 * format.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoded input may leave out any format.
 */
@Serializable
data class StrategySettings(
    val interstitial: AdFormatSettings? = null,
    val rewarded: AdFormatSettings? = null,
    val banner: AdFormatSettings? = null,
    val mrec: AdFormatSettings? = null,
    val appOpen: AdFormatSettings? = null,
)
