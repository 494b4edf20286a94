package com.garsavan.internal.backend

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.serialization.ContentConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException

/** Where a call failed, as written to the remote debug log. */
internal enum class RequestPhase(val wireValue: String) {
    REQUEST("request"),
    TIMEOUT("timeout"),
    DECODE("decode"),
}

/** Sorts failed calls into those worth another try, and batches the server will never take. */
internal object RetryClassifier {
    /** Timeouts, throttling and server errors may pass on another try. */
    fun isRetryable(status: Int): Boolean = status == 408 || status == 429 || status in 500..599

    /** Any other client error rejects the request itself, so sending it again gives the same answer. */
    fun isUndeliverable(status: Int): Boolean = status in 400..499 && !isRetryable(status)

    /** Network failures and timeouts are worth another try; a body that cannot be read is not. */
    fun isRetryable(e: Exception): Boolean = when (phaseOf(e)) {
        RequestPhase.TIMEOUT -> true
        RequestPhase.DECODE -> false
        RequestPhase.REQUEST -> e is IOException
    }

    fun phaseOf(e: Exception): RequestPhase = when (e) {
        is HttpRequestTimeoutException, is ConnectTimeoutException, is SocketTimeoutException -> RequestPhase.TIMEOUT
        is SerializationException, is ContentConvertException -> RequestPhase.DECODE
        else -> RequestPhase.REQUEST
    }
}
