/*
 * Holds one ad that failed to show, with the reported errorMessage, as a serializable member of
 * the sealed event family. environmentAttributes starts null and is filled by the event repository
 * at queue time. mediationCountryCode may be omitted and then stays null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An ad that failed to show, with the error that was reported. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("adShowFailed")
internal data class AdShowFailedEvent(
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
    override val mediationCountryCode: String? = null,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    val errorMessage: String?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    /**
     * Always written, even by a Json that leaves out default values.
     */
    @EncodeDefault
    override val eventType: String = "adShowFailed"
}
