package com.garsavan.internal.util

import android.util.Log

/** The SDK's log, on Android's log. */
internal object GarsavanLogger {
    @Volatile private var enableLogs = false

    /** Whether the host asked for verbose logs, which the mediation SDKs are also told. */
    fun getEnableLogs(): Boolean = enableLogs

    fun setEnableLogs(enabled: Boolean) {
        enableLogs = enabled
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    /** [withStackTrace] false logs the throwable's message alone (e.g. for the host's bad input). */
    fun error(tag: String, message: String, throwable: Throwable? = null, withStackTrace: Boolean = true) {
        if (withStackTrace) Log.e(tag, message, throwable) else Log.e(tag, if (throwable == null) message else "$message: $throwable")
    }
}
