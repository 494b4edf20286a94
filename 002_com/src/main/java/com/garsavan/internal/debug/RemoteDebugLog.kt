/*
 * Declares a remote debug logging contract with error, warn and info levels, plus a Noop
 * implementation that discards every call; only error and warn take a Throwable.
 */
package com.garsavan.internal.debug

internal interface RemoteDebugLog {

    /**
     * Callers may omit e and context, which default to null and an empty map.
     */
    fun error(
        code: String,
        message: String,
        e: Throwable? = null,
        context: Map<String, Any?> = emptyMap(),
    )

    fun warn(
        code: String,
        message: String,
        e: Throwable? = null,
        context: Map<String, Any?> = emptyMap(),
    )

    fun info(
        code: String,
        message: String,
        context: Map<String, Any?> = emptyMap(),
    )

    enum class Severity {
        DEBUG,
        INFO,
        WARN,
        ERROR,
    }

    /**
     * Each override ignores its arguments and returns Unit, and it still accepts the interface's
     * default arguments.
     */
    object Noop : RemoteDebugLog {
        override fun error(
            code: String,
            message: String,
            e: Throwable?,
            context: Map<String, Any?>,
        ) = Unit

        override fun warn(
            code: String,
            message: String,
            e: Throwable?,
            context: Map<String, Any?>,
        ) = Unit

        override fun info(
            code: String,
            message: String,
            context: Map<String, Any?>,
        ) = Unit
    }
}
