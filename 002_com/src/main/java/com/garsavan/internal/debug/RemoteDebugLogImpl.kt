/*
 * Turns each error, warning or info call into one flat JSON entry and sends it through the
 * debug-log client. The structured fields are taken on the calling thread. The environment lookup,
 * the entry assembly and the send run in a coroutine launched in the given scope, so the caller
 * never waits. Keys are merged in order, so a context key replaces an environment key of the same
 * name, and an environment key replaces a structured field.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The remote debug log of a sampled (or forced) user: each entry carries the structured fields,
 * the caller's context and the environment (without the advertising id), and is sent in [scope].
 */
internal class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val client: AxiomDebugLogClient,
    private val eventRepository: EventRepository,
    private val appId: String,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val isHoldout: () -> Boolean?,
    private val currentTimeMillis: () -> Long,
) : RemoteDebugLog {
    /**
     * explicitNulls = false leaves null-valued properties out of the entry instead of writing them
     * as null.
     */
    private val json = Json { explicitNulls = false }

    override fun error(code: String, message: String, e: Throwable?, context: Map<String, Any?>) =
        send(RemoteDebugLog.Severity.ERROR, code, message, e, context)

    override fun warn(code: String, message: String, e: Throwable?, context: Map<String, Any?>) =
        send(RemoteDebugLog.Severity.WARN, code, message, e, context)

    override fun info(code: String, message: String, context: Map<String, Any?>) =
        send(RemoteDebugLog.Severity.INFO, code, message, null, context)

    private fun send(severity: RemoteDebugLog.Severity, code: String, message: String, e: Throwable?, context: Map<String, Any?>) {
        // The fields are read now, so the entry tells the state at the time of the call.
        val fields = DebugLogStructuredFields(
            eventType = severity.name.lowercase(),
            userId = internalUserId,
            appId = appId,
            sdkVersion = sdkVersion,
            timestamp = currentTimeMillis(),
            isHoldout = isHoldout()?.let { JsonPrimitive(it) } ?: JsonNull,
            code = code,
            message = message,
            errorType = e?.javaClass?.name,
            errorMessage = e?.message,
            errorStack = e?.stackTraceToString(),
        )
        // Launched, so a slow environment lookup or network send does not block the caller. A
        // failed send stays in the Result that client.send returns.
        scope.launch {
            // The advertising id is cleared before merging, so it is not sent in a debug entry.
            val environment = eventRepository.getEnvironmentAttributes().copy(gaid = null)
            val entry = buildJsonObject {
                json.encodeToJsonElement(DebugLogStructuredFields.serializer(), fields).jsonObject.forEach { (k, v) -> put(k, v) }
                json.encodeToJsonElement(EnvironmentAttributes.serializer(), environment).jsonObject.forEach { (k, v) -> put(k, v) }
                context.forEach { (k, v) -> put(k, v.toJsonElement()) }
            }
            client.send(listOf(entry))
        }
    }

    /**
     * Booleans and numbers stay JSON primitives. Anything else is sent as its toString(), so a
     * list or map becomes one string.
     */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
}
