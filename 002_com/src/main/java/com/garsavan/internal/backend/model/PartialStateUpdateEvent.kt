/*
 * Sends a map of JSON values keyed by attribute name as a state-update event in the sealed family.
 * environmentAttributes stays null until the event repository adds it at queue time.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Sets some of the user's state attributes, leaving the others as they were. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("partialStateUpdate")
internal data class PartialStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : StateUpdateEvent() {
    /**
     * Encoded even when the encoder skips default values.
     */
    @EncodeDefault
    override val eventType: String = "partialStateUpdate"
}
