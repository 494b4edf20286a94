/*
 * Marks a session start as a core event that has an optional free payload and no fields beyond the
 * common ones. Its environment is added when the event is queued.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The start of a session; logging it begins a new session id. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sessionStart")
internal data class SessionStartEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    /**
     * Always written to the JSON.
     */
    @EncodeDefault
    override val eventType: String = "sessionStart"
}
