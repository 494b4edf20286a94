/*
 * Turns close-button anchor strings into enum constants by case-insensitive comparison with each
 * value, so "TOPLEFT" yields TOP_LEFT but "top_left" matches nothing.
 */
package com.callalin.platform.ui.board

import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.Promotion

enum class EventBuilderCloseButtonAnchor(val value :String) {
    TOP_LEFT("topLeft"),
    TOP_RIGHT("topRight"),
    BOTTOM_LEFT("bottomLeft"),
    BOTTOM_RIGHT("bottomRight");

    companion object {
        fun from(value: String): EventBuilderCloseButtonAnchor {
            return EventBuilderCloseButtonAnchor.entries.find {
                it.value.equals(value, ignoreCase = true)
            } ?: {
                ToyLog.e(Promotion.EventBuilder, "[EventBuilder] undefined close button anchor: $value, fallback to ${TOP_RIGHT.value}")
                TOP_RIGHT
            }.invoke()
        }
    }
}
