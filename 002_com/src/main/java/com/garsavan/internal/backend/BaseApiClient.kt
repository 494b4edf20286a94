package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Connect, socket and whole-request timeouts of a client, in milliseconds. */
internal data class TimeoutConfig(
    val connectTimeoutMs: Long,
    val socketTimeoutMs: Long,
    val requestTimeoutMs: Long,
)

/**
 * How one call is made: at most [maxAttempts] tries of [attemptTimeoutMs] each, with an exponential
 * pause between them of at most [maxDelayMs].
 */
internal data class RequestPolicy(
    val maxDelayMs: Long,
    val attemptTimeoutMs: Long,
    val maxAttempts: Int,
)

/**
 * The HTTP client shared by the backend clients: JSON bodies both ways (unknown keys are ignored,
 * defaults are written), timeouts, and retries only where a call asks for them with [applyPolicy].
 */
internal abstract class BaseApiClient(
    engine: HttpClientEngine,
    timeout: TimeoutConfig = TimeoutConfig(15_000L, 30_000L, 60_000L),
) {
    protected val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    protected val contentType: ContentType = ContentType.Application.Json

    protected val client: HttpClient = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
        // Installed before HttpTimeout so that a timed-out attempt can be retried.
        install(HttpRequestRetry) { noRetry() }
        install(HttpTimeout) {
            connectTimeoutMillis = timeout.connectTimeoutMs
            socketTimeoutMillis = timeout.socketTimeoutMs
            requestTimeoutMillis = timeout.requestTimeoutMs
        }
    }

    protected fun HttpRequestBuilder.applyPolicy(policy: RequestPolicy) {
        timeout { requestTimeoutMillis = policy.attemptTimeoutMs }
        retry {
            maxRetries = policy.maxAttempts - 1
            retryIf { _, response -> RetryClassifier.isRetryable(response.status.value) }
            retryOnExceptionIf { _, cause -> cause is Exception && RetryClassifier.isRetryable(cause) }
            exponentialDelay(maxDelayMs = policy.maxDelayMs)
        }
    }

    /** Logs a failed call and turns it into a failed [Result]. */
    protected fun handleApiException(e: Exception, tag: String): Result<Nothing> {
        GarsavanLogger.error(tag, "API call failed (${RetryClassifier.phaseOf(e).wireValue}): ${e.message}", e)
        return Result.failure(e)
    }
}
