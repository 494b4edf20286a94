/*
 * A failed request: its code, the text shown to the user, and the detail of what happened (the
 * server's answer or the local cause), read as errorResponse or errorDetail. It is an Exception so
 * that it can travel as the failure of a Result. The stack trace of a local cause, when there is
 * one, is kept as text in errorStackTrace.
 */
package com.callalin.core_ktx.core.networking

class NXPError(
    val errorCode: Int,
    val errorText: String?,
    val errorResponse: String? = null,
    stackTrace: String? = null
) : Exception(errorText) {
    val errorDetail: String?
        get() = errorResponse

    val errorStackTrace: String? = stackTrace
}
