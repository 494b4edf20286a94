package com.callalin.platform.ui.model

import com.callalin.core_ktx.core.networking.NXPError

/** An error as the platform's screens report it: its code, message and detail. */
data class NUIError(val code: Int, val message: String, val detail: String = "")

fun NXPError.toUIError(): NUIError = NUIError(errorCode, errorText ?: "", errorDetail ?: "")
