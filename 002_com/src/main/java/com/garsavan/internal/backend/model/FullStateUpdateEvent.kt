/*
 * Serializable full-state update event that carries a user's complete state attributes and
 * optional environment attributes, overriding the identity and timing fields of StateUpdateEvent.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The serial name and the encoded eventType hold the same string, so change both together.
 */
@Serializable
@SerialName("fullStateUpdate")
internal data class FullStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : StateUpdateEvent() {
    // Always written, even when it holds the default value
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "fullStateUpdate"
}
