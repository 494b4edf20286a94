/*
 * Posts JSON requests to two per-app endpoints and turns each reply into a Kotlin Result. Both
 * calls follow the same path: switch to the IO dispatcher, post the request with the API key
 * header and a RequestPolicy, read the body as text, and treat a non-2xx status as failure.
 * Otherwise the body is decoded with the shared json. Every failure is written to GarsavanLogger
 * and to the remote debug log, with a phase and a retryable flag from RetryClassifier.
 * CancellationException is rethrown at both try levels, so coroutine cancellation is never turned
 * into a failure Result.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * remoteDebugLog is a provider lambda that is called again on each report, so every error goes to
 * whatever logger it returns at that moment. It defaults to RemoteDebugLog.Noop.
 */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    engine: HttpClientEngine = OkHttp.create(),
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(engine) {

    // Both URLs are built once at construction by joining baseEndpoint and appId as they are. With
    // appId "abc", this yields baseEndpoint followed by /smartfloors/v1/apps/abc/init.
    private val initUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/init"
    private val fetchStrategyUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/fetchStrategy"

    // Unlike fetchStrategy, this call has no default policy, so each caller must pick one, such as
    // FAST_POLICY or BACKGROUND_POLICY.
    suspend fun fetchInit(
        request: ConfigInitRequest,
        policy: RequestPolicy,
    ): Result<ConfigInitResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info("ConfigApiClient", "Calling Init: $initUrl")
        try {
            val response = client.post(initUrl) {
                contentType(contentType)
                header("X-API-KEY", apiKey)
                setBody(request)
                applyPolicy(policy)
            }

            // The body is read before the status check so the same text can be logged on failure
            // or decoded on success.
            val responseBody = response.bodyAsText()
            // Here the retryable flag comes from the numeric status code, not from an exception.
            // The phase is recorded as REQUEST because the server answered.
            if (!response.status.isSuccess()) {
                GarsavanLogger.warn("ConfigApiClient", "Init failed with status ${response.status}: $responseBody")
                // Non-success status: record the status and the request phase.
                remoteDebugLog().error(
                    code = "config_init_http_error",
                    message = "Config Init returned non-success status",
                    context = mapOf(
                        "status" to response.status.value,
                        "phase" to RequestPhase.REQUEST.wireValue,
                        "retryable" to RetryClassifier.isRetryable(response.status.value),
                    ),
                )
                // return@withContext leaves the whole withContext block, so the decode step below
                // never runs for a non-2xx reply.
                return@withContext Result.failure(Exception("Init failed: HTTP ${response.status}"))
            }
            GarsavanLogger.info("ConfigApiClient", "Init response: $responseBody")

            // Decode the body text with the shared [json] from BaseApiClient. A
            // decode failure is reported separately from an HTTP non-2xx above.
            val initResponse = try {
                // Decoding has its own try so a malformed body is reported with phase DECODE,
                // apart from transport errors.
                json.decodeFromString<ConfigInitResponse>(responseBody)
            } catch (e: CancellationException) {
                // Cancellation is rethrown here too, since the outer catch would otherwise see it
                // only after this inner handler had already swallowed it.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error("ConfigApiClient", "Failed to decode Init response", e)
                remoteDebugLog().error(
                    code = "config_init_exception",
                    message = "Config Init response could not be decoded",
                    e = e,
                    context = mapOf(
                        "phase" to RequestPhase.DECODE.wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                // Returning here, rather than throwing, keeps the outer catch from reporting the
                // same decode failure a second time.
                return@withContext Result.failure(e)
            }
            Result.success(initResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Request failed; classify the phase for the remote log.
            remoteDebugLog().error(
                code = "config_init_exception",
                message = "Config Init request threw",
                e = e,
                context = mapOf(
                    "phase" to RetryClassifier.phaseOf(e).wireValue,
                    "retryable" to RetryClassifier.isRetryable(e),
                ),
            )
            // This is reached only for exceptions thrown by the post or body read.
            // RetryClassifier.phaseOf picks the phase from the exception, and handleApiException
            // from BaseApiClient builds the returned Result.
            handleApiException(e, "ConfigApiClient")
        }
    }

    // Same flow as fetchInit, with its own log codes. The policy defaults to BACKGROUND_POLICY,
    // one attempt of up to 45,000 ms.
    suspend fun fetchStrategy(
        request: FetchStrategyRequest,
        policy: RequestPolicy = BACKGROUND_POLICY,
    ): Result<FetchStrategyResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info("ConfigApiClient", "Calling Fetch Strategy: $fetchStrategyUrl")
        try {
            val response = client.post(fetchStrategyUrl) {
                contentType(contentType)
                header("X-API-KEY", apiKey)
                setBody(request)
                applyPolicy(policy)
            }

            val responseBody = response.bodyAsText()
            if (!response.status.isSuccess()) {
                GarsavanLogger.warn("ConfigApiClient", "Fetch Strategy failed with status ${response.status}: $responseBody")
                remoteDebugLog().error(
                    code = "config_fetch_strategy_http_error",
                    message = "Fetch Strategy returned non-success status",
                    context = mapOf(
                        "status" to response.status.value,
                        "phase" to RequestPhase.REQUEST.wireValue,
                        "retryable" to RetryClassifier.isRetryable(response.status.value),
                    ),
                )
                // The HTTP status is carried only in the exception message, so callers cannot tell
                // this failure apart by type.
                return@withContext Result.failure(Exception("Fetch Strategy failed: HTTP ${response.status}"))
            }
            GarsavanLogger.info("ConfigApiClient", "Fetch Strategy response: $responseBody")

            val strategyResponse = try {
                json.decodeFromString<FetchStrategyResponse>(responseBody)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error("ConfigApiClient", "Failed to decode Fetch Strategy response", e)
                remoteDebugLog().error(
                    code = "config_fetch_strategy_exception",
                    message = "Fetch Strategy response could not be decoded",
                    e = e,
                    context = mapOf(
                        "phase" to RequestPhase.DECODE.wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                // A decode failure returns the decoder's own exception, while a non-2xx status
                // returns a plain Exception.
                return@withContext Result.failure(e)
            }
            Result.success(strategyResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            remoteDebugLog().error(
                code = "config_fetch_strategy_exception",
                message = "Fetch Strategy request threw",
                e = e,
                context = mapOf(
                    "phase" to RetryClassifier.phaseOf(e).wireValue,
                    "retryable" to RetryClassifier.isRetryable(e),
                ),
            )
            // Fetch Strategy transport errors take the same classification and handleApiException
            // path as Init.
            handleApiException(e, "ConfigApiClient")
        }
    }

    // The two shared policies passed to the fetch methods differ mainly in retry count:
    // FAST_POLICY allows three attempts of 5,000 ms each, and BACKGROUND_POLICY allows a single
    // attempt.
    companion object {
        /** A tight per-attempt timeout and a small attempt count. */
        internal val FAST_POLICY = RequestPolicy(
            maxDelayMs = 10_000L,
            attemptTimeoutMs = 5_000L,
            maxAttempts = 3,
        )

        /** One generous attempt with no retry; the default for [fetchStrategy]. */
        internal val BACKGROUND_POLICY = RequestPolicy(
            maxDelayMs = 45_000L,
            attemptTimeoutMs = 45_000L,
            maxAttempts = 1,
        )
    }
}
