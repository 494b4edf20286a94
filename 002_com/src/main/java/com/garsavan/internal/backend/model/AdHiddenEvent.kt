/*
 * Holds the data of an ad-hidden event for the backend, as a serializable subclass of AdEvent
 * whose fields override its properties, plus its own placementTag.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental API; SerialName gives this class the
 * serial name adHidden.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("adHidden")
internal data class AdHiddenEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String,
    override val adLoadId: String,
    override val cpmFloorAdUnitId: String,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String? = null,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    val placementTag: String?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    /**
     * Forces eventType to be written even though it always equals its default; without this, a
     * format that skips default values would drop the field.
     */
    @EncodeDefault
    override val eventType: String = "adHidden"
}
