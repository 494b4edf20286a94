package com.garsavan.ads.internal.service

/** The wait before the next retry: none at first, then one second, doubling up to a minute; reset after a success. */
internal class BackoffManager {
    private var failures = 0

    fun getNextBackoffMillis(): Long {
        val millis = if (failures == 0) 0L else minOf(MAX_MILLIS, FIRST_MILLIS shl minOf(failures - 1, 16))
        failures++
        return millis
    }

    fun reset() {
        failures = 0
    }

    private companion object {
        const val FIRST_MILLIS = 1_000L
        const val MAX_MILLIS = 60_000L
    }
}
