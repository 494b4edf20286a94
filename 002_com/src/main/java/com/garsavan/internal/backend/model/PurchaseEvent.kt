package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Purchase event.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("purchase")
data class PurchaseEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val productId: String,
    val currencyCode: String,
    val totalAmount: Double,
    val status: String,
    val errorCode: String? = null,
    val referenceId: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    // Always written, even though it only ever holds its default.
    @EncodeDefault
    override val eventType: String = "purchase"
}
