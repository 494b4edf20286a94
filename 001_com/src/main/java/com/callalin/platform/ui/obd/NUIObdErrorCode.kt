/*
 * The result codes of the on-demand resources' own work; failed requests keep the codes of their
 * NXPError.
 */
package com.callalin.platform.ui.obd

enum class NUIObdErrorCode(val code: Int) {
    Success(0),
    FileHashMismatch(7001),
    FileWriteFailed(7002),
}
