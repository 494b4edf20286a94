package com.garsavan.internal.service

/** The clock the SDK reads, so that tests can move it. */
internal interface TimeProvider {
    fun currentTimeMillis(): Long
}

internal class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
