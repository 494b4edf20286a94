package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event model for event eviction system event.
 */
@Serializable
@SerialName("eventEviction")
data class EventEvictionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
    val evictedEventCounts: Map<String, Int>,
    val totalEvictedCount: Int
) : BaseEvent() {
    // Always written, even though it only ever holds its default
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "eventEviction"
}
