package com.garsavan.internal.backend.model

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// Event validation constants and functions
private const val MAX_PROPERTIES_PER_EVENT = 100
/**
 * This caps the element count of array properties, not string length.
 */
private const val MAX_PROPERTY_SIZE = 100
private const val MAX_STRING_PROPERTY_LENGTH = 200

/**
 * Validates event properties
 * @param payload The event properties to validate
 * @param payloadName The name of the event for error messages
 * @return An error message, or null if the payload is valid
 */
fun validatePayload(payload: Map<String, JsonElement>, payloadName: String): String? {
    // Check total property count
    if (payload.size > MAX_PROPERTIES_PER_EVENT) {
        // Exactly 100 properties is still valid.
        return "$payloadName has more than $MAX_PROPERTIES_PER_EVENT properties"
    }

    // A return inside this lambda leaves validatePayload, so only the first failing key is
    // reported.
    payload.forEach { (key, value) ->
        when {
            // Check primitive types (String, Number, Boolean, Null)
            value is JsonPrimitive -> {
                when {
                    value.isString -> {
                        // String is valid primitive
                    }

                    value.isNumber() -> {
                        // Number is valid primitive
                    }

                    value.isBoolean() -> {
                        // Boolean is valid primitive
                    }

                    value.isNull() -> {
                        // Null is valid primitive
                    }

                    else -> {
                        return "$payloadName['$key'] has illegal primitive type"
                    }
                }
            }
            // Check array types
            value is JsonArray -> {
                // An empty array passes whatever its intended type.
                if (value.isEmpty()) {
                    // Empty array is valid
                } else if (value.size > MAX_PROPERTY_SIZE) {
                    return "$payloadName['$key'] has more than $MAX_PROPERTY_SIZE elements"
                } else {
                    val firstElement = value.first()
                    // The first element sets the array's type and every element must then match
                    // it. Mixed arrays, nested arrays or objects, and arrays containing null are
                    // all rejected.
                    when {
                        // String array
                        firstElement is JsonPrimitive && firstElement.isString -> {
                            if (!value.all { it is JsonPrimitive && it.isString }) {
                                return "$payloadName['$key'] must be an array of strings"
                            }
                        }

                        // Number array
                        firstElement is JsonPrimitive && firstElement.isNumber() -> {
                            if (!value.all { it is JsonPrimitive && it.isNumber() }) {
                                return "$payloadName['$key'] must be an array of numbers"
                            }
                        }

                        // Boolean array
                        firstElement is JsonPrimitive && firstElement.isBoolean() -> {
                            if (!value.all { it is JsonPrimitive && it.isBoolean() }) {
                                return "$payloadName['$key'] must be an array of booleans"
                            }
                        }

                        else -> {
                            return "$payloadName['$key'] has illegal array type"
                        }
                    }
                }
            }
            // Nested objects are not allowed
            else -> {
                return "$payloadName['$key'] contains nested objects which are not allowed"
            }
        }
    }

    return null
}

/**
 * Corrects event properties by truncating oversized values
 * @param payload The event properties to correct
 * @param eventName The name of the event for logging
 * @return Corrected properties map
 */
fun correctPayloadStrings(payload: Map<String, JsonElement>, eventName: String): Map<String, JsonElement> {
    // Keys are kept and only string primitives change. Numbers, booleans and nulls pass through as
    // they are.
    return payload.mapValues { (key, value) ->
        when {
            // Primitive values
            value is JsonPrimitive -> value.truncateIfNeeded(eventName, key)
            // Array values
            value is JsonArray -> JsonArray(value.mapIndexed { index, element ->
                if (element is JsonPrimitive) {
                    // The index goes into the logged key, such as "tags[3]", to show which element
                    // was cut.
                    element.truncateIfNeeded(eventName, "$key[$index]")
                } else {
                    element
                }
            })
            // Other values should not exist if payload is validated
            else -> value
        }
    }
}

fun JsonPrimitive.isNumber(): Boolean {
    // A quoted "12" is a string, so a number array rejects it like any mixed array.
    return !isString && (longOrNull != null || doubleOrNull != null)
}

fun JsonElement.isBoolean(): Boolean {
    return this is JsonPrimitive && !isString && booleanOrNull != null
}

fun JsonElement.isNull(): Boolean {
    return this == JsonNull
}

fun JsonPrimitive.truncateIfNeeded(eventName: String, key: String): JsonPrimitive {
    return if (isString) {
        JsonPrimitive(content.truncate(eventName, key))
    } else {
        this
    }
}

/**
 * Truncates a string to maximum allowed length
 * @param maxLength Maximum allowed length (default: 200)
 * @return Truncated string with ellipsis if needed
 */
fun String.truncate(maxLength: Int = MAX_STRING_PROPERTY_LENGTH): String {
    return if (length > maxLength) {
        // A cut string keeps maxLength characters and gains a 14-character marker, so a
        // 250-character value becomes 214 characters and the result can exceed the limit.
        take(maxLength) + "...[truncated]"
    } else {
        this
    }
}

/**
 * Truncates a string with logging for debugging
 */
fun String.truncate(eventName: String, key: String, maxLength: Int = MAX_STRING_PROPERTY_LENGTH): String {
    return if (length > maxLength) {
        GarsavanLogger.warn("GarsavanAnalytics", 
            "String too long in $eventName.$key, truncated")
        // The warning is logged first, then the plain overload does the cut.
        truncate(maxLength)
    } else {
        this
    }
}
