/*
 * What the event builder dialog answers its page with: the page's headers (the signed-in user's
 * token), the user, locale and server region, the opening of a link, the do-not-show-today switch
 * of a placement (kept in the common preferences with today's UTC date) and the close button's
 * layout. The page reads each answer as JSON or plain text.
 */
package com.callalin.platform.ui.board

import android.app.Activity
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.session.NXToySessionManager
import com.callalin.core.util.NXDateUtil
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.Promotion
import com.callalin.platform.ui.model.NUIError
import org.json.JSONObject

internal class NUIEventBuilderViewModel(private val eventBuilderInfo: INUIEventBuilderInfo) {

    fun getDefaultHeader(): Map<String, String> =
        mapOf("Authorization" to "Bearer ${NXToySessionManager.getInstance().authRequestCredential.token}")

    /** {"userId", "nexonSn", "loginType"} of the signed-in user. */
    val userInfo: String
        get() = NXToySessionManager.getInstance().getSession().let {
            JSONObject().put("userId", it.userId).put("nexonSn", it.nexonSn).put("loginType", it.type).toString()
        }

    val locale: String
        get() = NXToyCommonPreferenceController.getInstance().locale

    val serverRegion: String
        get() = eventBuilderInfo.serverRegion.orEmpty()

    /**
     * Opens the link of linkOptions, {"linkType", "url", "meta", "pid"}, through open, which gets a
     * null type for a linkType the SDK does not know; options that are no JSON object are an
     * INVALID_LINK_TYPE error.
     */
    fun openLink(
        activity: Activity,
        linkOptions: String,
        open: (linkType: EventBuilderLinkType?, url: String, meta: String, pid: String) -> NUIError
    ): NUIError {
        val options = runCatching { JSONObject(linkOptions) }.getOrNull()
            ?: return EventBuilderErrorCode.INVALID_LINK_TYPE.let { NUIError(it.code, EventBuilderErrorCode.errorMessage(it, activity)) }
        return open(EventBuilderLinkType.from(options.optInt("linkType")), options.optString("url"), options.optString("meta"), options.optString("pid"))
    }

    /** The openLink answer to the page: {"code", "message"} (code 0 when the link opened). */
    fun createOpenLinkCallbackJavaScript(error: NUIError): String =
        JSONObject().put("code", error.code).put("message", error.message).toString()

    /**
     * Sets ("true") or clears (anything else) do-not-show-today for the placement, and answers
     * {"placementSlug", "date"}, the date kept ("" when cleared).
     */
    fun doNotShowToday(placementSlug: String, state: String): String {
        val preference = NXToyCommonPreferenceController.getInstance()
        val dates = preference.eventBuilderDoNotShowToday
        val date = if (state.toBoolean()) NXDateUtil.getCurrentTimeWithTimeZoneFormat("yyyyMMdd", "UTC") else ""
        if (date.isEmpty()) dates.remove(placementSlug) else dates[placementSlug] = date
        preference.setEventBuilderDoNotShowToday(JSONObject(dates).toString())
        return JSONObject().put("placementSlug", placementSlug).put("date", date).toString()
    }

    /** The close button's layout, or null (the layout stays) for a width or height that is not positive. */
    fun createCloseButtonLayout(anchor: String, offsetX: Int, offsetY: Int, width: Int, height: Int): EventBuilderCloseButtonLayout? {
        if (width <= 0 || height <= 0) {
            ToyLog.e(Promotion.EventBuilder, "[EventBuilder] invalid close button size: $width x $height")
            return null
        }
        return EventBuilderCloseButtonLayout(EventBuilderCloseButtonAnchor.from(anchor), offsetX, offsetY, width, height)
    }
}
