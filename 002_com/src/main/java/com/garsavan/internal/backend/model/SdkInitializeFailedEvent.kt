/*
 * Describes the serializable event for an SDK initialization failure, carrying a message alongside
 * the BaseEvent fields, with a serial name that labels the encoded class.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental in kotlinx.serialization. Under
 * default settings, a null environmentAttributes is left out of the output.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeFailed")
internal data class SdkInitializeFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val message: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    // Always written, even though it holds the default value
    @EncodeDefault
    override val eventType: String = "sdkInitializeFailed"
}
