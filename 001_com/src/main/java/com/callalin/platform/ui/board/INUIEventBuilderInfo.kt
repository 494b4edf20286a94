/*
 * What the game hands to NUIEventBuilder.showEventBuilder: the event builder project and the
 * placement to show, the pre (test) environment switch, the game's server region, and the texts
 * the page may ask for (optional info, billing meta, billing service payload; each JSON).
 */
package com.callalin.platform.ui.board

interface INUIEventBuilderInfo {
    val projectId: String?
    val placementSlug: String?
    val isPreEnvironment: Boolean
    val serverRegion: String?
    val optionalInfo: String?
    val billingMeta: String?
    val billingServicePayload: String?
}
