package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Event of a caller-defined type.
 * `customPayload` carries arbitrary key-value pairs.
 */
@Serializable
@SerialName("custom")
data class CustomEvent(
    override val eventType:      String,
    override val eventId:        String,
    override val appId:          String,
    override val eventTime:      Long,
    override val userId:         String,
    override val customPayload:  Map<String, JsonElement>?  = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent()
