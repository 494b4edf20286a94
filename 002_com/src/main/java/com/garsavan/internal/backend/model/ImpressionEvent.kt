/*
 * Carries an impression that the host app reports as a core event rather than an ad event, so it
 * has no request, load or unit ids. value, type, mediator and source are required, while placement
 * and customPayload may stay null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** An ad impression the host app reports itself: its value, type, mediator, source and placement. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("impression")
internal data class ImpressionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val value: Double,
    val type: String,
    val mediator: String,
    val source: String,
    val placement: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    /**
     * Always encoded, whatever the encoder's default setting.
     */
    @EncodeDefault
    override val eventType: String = "impression"
}
