/*
 * Records the outcome of one ad load as a serializable ad event. It carries isSuccess with
 * errorMessage for a failure, prebidWinningPrice, timeTaken, and the consent flags hasUserConsent
 * and doNotSell. Unlike the click event, mediationCountryCode has no default, so every caller must
 * pass it, even as null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The outcome of one ad load: won or failed, its price, its latency and the consent at the time. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("bidResponse")
internal data class BidResponseEvent(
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
    val placementTag: String?,
    val isSuccess: Boolean,
    val errorMessage: String?,
    val prebidWinningPrice: Double?,
    val timeTaken: Long?,
    val adSourceFormat: String?,
    val mediatorName: String?,
    val hasUserConsent: Boolean,
    val doNotSell: Boolean,
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    @EncodeDefault
    override val eventType: String = "bidResponse"
}
