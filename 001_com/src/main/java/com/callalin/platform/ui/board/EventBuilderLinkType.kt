/*
 * What a link of the event page opens (openLink's linkType): its URL in the SDK's web dialog or in
 * the browser, or its meta (and product ID), handed to the game, for the game's own screen or a
 * purchase.
 */
package com.callalin.platform.ui.board

enum class EventBuilderLinkType(val value: Int) {
    URL_WEBVIEW(1),
    URL_BROWSER(2),
    META(3),
    META_PURCHASED(4);

    companion object {
        fun from(value: Int): EventBuilderLinkType? = entries.find { it.value == value }
    }
}
