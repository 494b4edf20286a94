/*
 * Serializable AppLovin ad details: format, country code, platform and request id.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ApplovinAd(
    val adFormat: String,
    val countryCode: String,
    val platform: String,
    val requestId: String
)
