/*
 * Describes an install event, adding the app version to the shared CoreEvent fields; customPayload
 * and environmentAttributes become null when absent from decoded input.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * EncodeDefault needs this opt-in, and the serial name install identifies this class when a
 * CoreEvent is serialized polymorphically.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("install")
internal data class InstallEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val appVersion: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    // Always written, even though it only ever holds its default value.
    @EncodeDefault
    override val eventType: String = "install"
}
