/*
 * Posts a batch of debug-log entries as one JSON array to the ingest URL. It uses the shared
 * client without applyPolicy, so each call is a single try under the default timeouts. HTTP
 * failures and thrown failures both end as a failed Result, which is also logged.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.BaseApiClient
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Sends debug-log entries to a log-ingest dataset, with the bearer token when there is one; the ingest answers. */
internal class AxiomDebugLogClient(
    baseUrl: String,
    dataset: String,
    private val token: String,
    engine: HttpClientEngine = OkHttp.create(),
) : BaseApiClient(engine) {
    private val url = "${baseUrl.trimEnd('/')}/v1/ingest/$dataset"

    suspend fun send(entries: List<JsonObject>): Result<Unit> {
        return try {
            val response = client.post(url) {
                contentType(contentType)
                if (token.isNotBlank()) bearerAuth(token)
                setBody(JsonArray(entries))
            }
            if (response.status.isSuccess()) Result.success(Unit)
            else Result.failure(Exception("Debug log ingest failed: HTTP ${response.status}"))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not reported as a failed send.
            throw e
        } catch (e: Exception) {
            handleApiException(e, TAG)
        }.onFailure { GarsavanLogger.debug(TAG, "Debug log not sent: ${it.message}") }
    }

    private companion object {
        const val TAG = "AxiomDebugLogClient"
    }
}
