/*
 * Defines a serializable record for an ad-review creative ID event, carrying the shared AdEvent
 * fields plus a fixed event type string. kotlinx.serialization encodes it under the serial name
 * "adReviewCreativeIdGenerated", and environmentAttributes is null when the caller omits it.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("adReviewCreativeIdGenerated")
data class AdReviewCreativeIdGeneratedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String?,
    override val adLoadId: String?,
    override val cpmFloorAdUnitId: String?,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String?,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    // Always written, even though it holds its default value
    @EncodeDefault
    override val eventType: String = "adReviewCreativeIdGenerated"
}
