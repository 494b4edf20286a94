/*
 * Serializable event that records an SDK initialization attempt, carrying event, app and user IDs,
 * an event timestamp and optional environment attributes, with its type fixed by the subclass.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeAttempt")
data class SdkInitializeAttemptEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    // Always written so the payload carries its event type
    @EncodeDefault
    override val eventType: String = "sdkInitializeAttempt"
}
