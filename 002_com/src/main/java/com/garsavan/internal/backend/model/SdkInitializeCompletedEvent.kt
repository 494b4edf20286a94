/*
 * Defines the serializable record for the event sent when SDK initialization finishes, adding
 * holdout, outcome, timeout, optional settings and stored-data timestamp, and two latency values
 * to the common fields from BaseEvent. Its SerialName matches the fixed eventType value.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The experimental-API opt-in is required because EncodeDefault, used on eventType, belongs to
 * that API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeCompleted")
internal data class SdkInitializeCompletedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,

    val isHoldout: Boolean,
    val initOutcome: InitOutcome,
    val didTimeout: Boolean,
    val settings: InitSettingsPayload?,
    val storedDataTimestamp: Long?,
    val initializationLatencyMs: Long,
    val garsavanInitializationLatencyMs: Long,

    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    // Always written to the output, even though it only ever holds the default value
    @EncodeDefault
    override val eventType: String = "sdkInitializeCompleted"
}
