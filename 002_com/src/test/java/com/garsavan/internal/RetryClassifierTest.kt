/*
 * Checks how RetryClassifier sorts HTTP statuses and thrown failures. Statuses 408, 429 and 503
 * are retried, 400 and 401 are undeliverable, and 200 is neither. Each exception maps to a request
 * phase, and only the I/O error and the request timeout are retried.
 */
package com.garsavan.internal

import com.garsavan.internal.backend.RequestPhase
import com.garsavan.internal.backend.RetryClassifier
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Test

class RetryClassifierTest {
    @Test
    fun statusesAndFailuresAreSortedIntoRetryAndDrop() {
        assertEquals(listOf(true, true, true, false, false, false), listOf(408, 429, 503, 400, 401, 200).map { RetryClassifier.isRetryable(it) })
        assertEquals(listOf(false, false, false, true, true, false), listOf(408, 429, 503, 400, 401, 200).map { RetryClassifier.isUndeliverable(it) })

        val failures = listOf(IOException("reset"), HttpRequestTimeoutException("http://x", 5_000), SerializationException("bad"), IllegalStateException())
        // An IllegalStateException lands in the REQUEST phase like the IOException but is not
        // retried, so the phase alone does not decide retrying.
        assertEquals(listOf(RequestPhase.REQUEST, RequestPhase.TIMEOUT, RequestPhase.DECODE, RequestPhase.REQUEST), failures.map { RetryClassifier.phaseOf(it) })
        assertEquals(listOf(true, true, false, false), failures.map { RetryClassifier.isRetryable(it) })
    }
}
