/*
 * The event builder's own result codes, reported to showEventBuilder's listener beside
 * NXToyErrorCode's, each with its message. The page reports its errors (errorCallback) with these
 * codes; a code the SDK does not know is UNKNOWN.
 */
package com.callalin.platform.ui.board

import android.content.Context
import com.callalin.platform.ui.R
import com.callalin.platform.ui.util.NUILocaleManager

enum class EventBuilderErrorCode(val code: Int, private val messageId: Int) {
    EMPTY_PARAMETERS(60, R.string.npres_eventbuilder_empty_parameters),
    DO_NOT_SHOW_TODAY(61, R.string.npres_eventbuilder_do_not_show_today),
    CLOSE_BY_WEB(62, R.string.npres_eventbuilder_close_by_web),
    NO_BROWSER_FOUND(63, R.string.npres_eventbuilder_no_browser_found),
    INVALID_LINK_TYPE(64, R.string.npres_eventbuilder_invalid_link_type),
    UNKNOWN(69, R.string.npres_eventbuilder_unknown);

    companion object {
        fun from(code: Int): EventBuilderErrorCode = entries.find { it.code == code } ?: UNKNOWN

        fun errorMessage(errorCode: EventBuilderErrorCode, context: Context): String =
            NUILocaleManager.localizedContext(context).getString(errorCode.messageId)
    }
}
