/*
 * Turns each analytics call into a fire-and-forget coroutine on the injected scope, and that
 * coroutine then hands the event to a matching top-level logging function along with the shared
 * EventRepository. Each JSON string argument is turned into a map of JSON elements by one shared
 * parser, inside the coroutine. For the purchase, session-start, install, impression and custom
 * events, an unparsable payload only becomes a null payload and the event is still logged. The two
 * state-update events need a parsed map; when parsing fails they log a warning and drop the event.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logImpressionEvent
import com.garsavan.ads.internal.repository.logInstallEvent
import com.garsavan.ads.internal.repository.logPartialStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.ads.internal.repository.logSessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository
) : GarsavanAnalytics {
    /**
     * Tries to parse customPayloadJson string into a Map.
     *
     * @param customPayloadJson JSON string or null
     * @return Map of parsed JSON data, or null if the input is null or blank or parsing fails
     */
    private fun parseJsonMap(customPayloadJson: String?): Map<String, JsonElement>? {
        if (customPayloadJson.isNullOrBlank()) return null
        // runCatching turns both malformed text and a valid non-object top level into null; for
        // example "[1,2]" parses, but jsonObject throws, so the result is null, while '{"a":1}'
        // yields a map with key "a".
        return runCatching {
            Json.parseToJsonElement(customPayloadJson).jsonObject
        }.getOrNull()
    }

    override fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?
    ) {
        // The ordering is important. We first need to launch the job, then parse the arguments.
        scope.launch {
            // A payload that fails to parse does not stop the purchase event; it is sent with a
            // null payload.
            val customPayload = parseJsonMap(customPayloadJson)

            // This call passes the repository plus seven values, one more argument than the
            // overridden member takes, so it resolves to the imported repository function rather
            // than recursing.
            logPurchaseEvent(
                eventRepository,
                productId,
                currencyCode,
                totalAmount,
                status,
                errorCode,
                referenceId,
                customPayload
            )
        }
    }

    override fun logSessionStartEvent(customPayloadJson: String?) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)

            logSessionStartEvent(eventRepository, customPayload)
        }
    }

    override fun logInstallEvent(customPayloadJson: String?) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)

            logInstallEvent(eventRepository, customPayload)
        }
    }

    override fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?
    ) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)

            logImpressionEvent(
                eventRepository,
                value,
                type,
                mediator,
                source,
                placement,
                customPayload
            )
        }
    }

    override fun logCustomEvent(
        eventType: String,
        customPayloadJson: String?
    ) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)

            logCustomEvent(eventRepository, eventType, customPayload)
        }

    }

    override fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        scope.launch {
            val userStateAttributes = parseJsonMap(userStateAttributesJson)
            // A null map here means blank, malformed or non-object input. "{}" parses to an empty
            // map, not null, so an empty full-state update is still logged.
            if (userStateAttributes == null) {
                GarsavanLogger.warn(TAG, "logFullStateUpdateEvent: failed to parse userStateAttributesJson='$userStateAttributesJson', event dropped")
                return@launch
            }
            logFullStateUpdateEvent(eventRepository, userStateAttributes)
        }
    }

    override fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        scope.launch {
            val userStateAttributes = parseJsonMap(userStateAttributesJson)
            // Same rule as the full-state update: only blank, malformed or non-object JSON drops
            // the event, and an empty object still goes through.
            if (userStateAttributes == null) {
                GarsavanLogger.warn(
                    TAG,
                    "logPartialStateUpdateEvent: failed to parse userStateAttributesJson='$userStateAttributesJson', event dropped"
                )
                return@launch
            }
            logPartialStateUpdateEvent(eventRepository, userStateAttributes)

        }
    }

    companion object {
        /**
         * Tag attached to the warnings written when a state-update event is dropped.
         */
        private const val TAG = "GarsavanAnalyticsImpl"
    }
}
