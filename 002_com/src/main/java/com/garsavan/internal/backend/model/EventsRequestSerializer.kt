/*
 * Turns an EventsRequest into a JSON object that holds an "events" array, and works only through a
 * Json encoder. A private Json that drops null properties encodes each event with the serializer
 * of its concrete type. mergeEnvironmentAttributes then removes the nested "environmentAttributes"
 * object and copies its fields to the top level of the event. It drops "gaid" for the ad and SDK
 * lifecycle types listed in serialize. Decoding is not supported and throws.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

object EventsRequestSerializer : KSerializer<EventsRequest> {
    /**
     * Every event and the environment attributes use this instance; with explicitNulls off, a
     * property whose value is null is left out of the output rather than written as null.
     */
    private val json = Json { explicitNulls = false }

    /**
     * Declares no elements, because serialize skips structured encoding and writes a whole
     * JsonElement itself.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("EventsRequest") {}

    override fun deserialize(decoder: Decoder): EventsRequest {
        // Any attempt to decode a request fails here at once.
        throw UnsupportedOperationException("Deserialization is not supported")
    }

    override fun serialize(encoder: Encoder, value: EventsRequest) {
        // Any other format fails here, because only a JsonEncoder can write the JsonElement built
        // below.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalStateException("This serializer can be used only with Json")

        val eventsList = value.events.map { event ->
            // Ad and SDK lifecycle events are sent without the "gaid" attribute
            val includeGaid = event !is AdClickedEvent &&
                    event !is AdHiddenEvent &&
                    event !is AdShowFailedEvent &&
                    event !is BidResponseEvent &&
                    event !is EstimatedAdRevenueEvent &&
                    event !is AdReviewCreativeIdGeneratedEvent &&
                    event !is SdkInitializeAttemptEvent &&
                    event !is SdkInitializeFailedEvent &&
                    event !is SdkInitializeCompletedEvent &&
                    event !is EventEvictionEvent

            // Each concrete type is encoded with its own generated serializer, so the JSON holds
            // the fields of that type.
            val eventJson = when (event) {
                is AdClickedEvent -> json.encodeToJsonElement(AdClickedEvent.serializer(), event)
                is AdHiddenEvent -> json.encodeToJsonElement(AdHiddenEvent.serializer(), event)
                is AdShowFailedEvent -> json.encodeToJsonElement(AdShowFailedEvent.serializer(), event)
                is BidResponseEvent -> json.encodeToJsonElement(BidResponseEvent.serializer(), event)
                is EstimatedAdRevenueEvent -> json.encodeToJsonElement(EstimatedAdRevenueEvent.serializer(), event)
                is AdReviewCreativeIdGeneratedEvent -> json.encodeToJsonElement(AdReviewCreativeIdGeneratedEvent.serializer(), event)
                is SdkInitializeAttemptEvent -> json.encodeToJsonElement(SdkInitializeAttemptEvent.serializer(), event)
                is SdkInitializeFailedEvent -> json.encodeToJsonElement(SdkInitializeFailedEvent.serializer(), event)
                is SdkInitializeCompletedEvent -> json.encodeToJsonElement(SdkInitializeCompletedEvent.serializer(), event)
                is EventEvictionEvent -> json.encodeToJsonElement(EventEvictionEvent.serializer(), event)
                is PurchaseEvent -> json.encodeToJsonElement(PurchaseEvent.serializer(), event)
                is SessionStartEvent -> json.encodeToJsonElement(SessionStartEvent.serializer(), event)
                is InstallEvent -> json.encodeToJsonElement(InstallEvent.serializer(), event)
                is ImpressionEvent -> json.encodeToJsonElement(ImpressionEvent.serializer(), event)
                is CustomEvent -> json.encodeToJsonElement(CustomEvent.serializer(), event)
                is FullStateUpdateEvent -> json.encodeToJsonElement(FullStateUpdateEvent.serializer(), event)
                is PartialStateUpdateEvent -> json.encodeToJsonElement(PartialStateUpdateEvent.serializer(), event)
            }

            mergeEnvironmentAttributes(
                baseJson = eventJson.jsonObject,
                environmentAttributes = event.environmentAttributes,
                includeGaid = includeGaid
            )
        }

        // Events keep their input order; an empty list gives {"events":[]}.
        val request = buildJsonObject {
            put("events", JsonArray(eventsList))
        }

        jsonEncoder.encodeJsonElement(request)
    }

    private fun mergeEnvironmentAttributes(
        baseJson: JsonObject,
        environmentAttributes: EnvironmentAttributes?,
        includeGaid: Boolean
    ): JsonObject {
        // With no attributes, the event goes out as encoded, minus any "environmentAttributes"
        // key; when there is no such key, the same object comes back without a copy.
        if (environmentAttributes == null) {
            if (!baseJson.containsKey("environmentAttributes")) return baseJson
            return buildJsonObject {
                baseJson.forEach { (k, v) -> if (k != "environmentAttributes") put(k, v) }
            }
        }

        val environmentJson = json.encodeToJsonElement(
            EnvironmentAttributes.serializer(),
            environmentAttributes
        ).jsonObject

        val mutable = environmentJson.toMutableMap()
        // Only the flattened environment fields lose "gaid": {"gaid":"g","os":"a"} with
        // includeGaid false leaves {"os":"a"}, while a "gaid" field on the event itself stays.
        if (!includeGaid) mutable.remove("gaid")
        val clearedEnvironment = JsonObject(mutable)

        // Environment attributes are flattened into the event object
        return buildJsonObject {
            // Event fields are written first and environment fields after them, so on a key clash
            // the environment value replaces the event's, and the nested object never reaches the
            // output.
            baseJson.forEach { (k, v) -> if (k != "environmentAttributes") put(k, v) }
            clearedEnvironment.forEach { (k, v) -> put(k, v) }
        }
    }
}
