/*
 * Holds a close-button position as an anchor corner plus dp offsets and dp size.
 */
package com.callalin.platform.ui.board

data class EventBuilderCloseButtonLayout(
    val anchor: EventBuilderCloseButtonAnchor,
    val offsetXDp: Int,
    val offsetYDp: Int,
    val widthDp: Int,
    val heightDp: Int
)
