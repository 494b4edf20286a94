/*
 * Defines a serializable record of one debug log event, with its identifiers, timing, a code and a
 * message.
 */
package com.garsavan.internal.debug

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The error fields default to null and serialize under dotted keys such as error.type; isHoldout
 * accepts any JSON value.
 */
@Serializable
internal data class DebugLogStructuredFields(
    val eventType: String,
    val userId: String,
    val appId: String,
    val sdkVersion: String,
    val timestamp: Long,
    val isHoldout: JsonElement,
    val code: String,
    val message: String,
    @SerialName("error.type") val errorType: String? = null,
    @SerialName("error.message") val errorMessage: String? = null,
    @SerialName("error.stack") val errorStack: String? = null,
)
