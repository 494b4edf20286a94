/*
 * Builds the SDK API call that commits an uploaded screenshot. The constructor arguments and the
 * upload info's fields become snake_case request values, and the session's credential is attached.
 * The request is sent to a fixed commit path with no extra headers or path variables.
 */
package com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi.screenshot.request

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential
import com.callalin.core.session.NXToySessionManager
import com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi.NXPSdkApiRequestBase
import com.callalin.core_ktx.core.utils.ExcludeFromDocs
import com.callalin.core_ktx.support.model.NXPUploadScreenshotInfo
import com.callalin.platform.games.GameIdentifiers
import com.callalin.platform.games.Games

@ExcludeFromDocs
class NXPScreenshotCommitRequest(
    gid: String,
    userId: String,
    platformType: String,
    screenshotId: String,
    imageUrl: String,
    info: NXPUploadScreenshotInfo
) : NXPSdkApiRequestBase() {

    override val additionalHeaders: Map<String, Any>? = null

    override val pathVariable: List<Pair<String, String>>? = null

    /**
     * Read once at construction, so the request keeps the credential the session manager held at
     * that moment, even if the session changes later.
     */
    override var authRequestCredential: NXPAuthRequestCredential =
        NXToySessionManager.getInstance().authRequestCredential

    override val path: String = "/user-meta/screenshots/sdk/commit"

    override val requestValues: Map<String, Any> = run {
        // Character and world IDs come from the shared game identifiers. A null ID is sent as an
        // empty string instead of being left out, so the map always holds all twelve keys.
        val identifiers: GameIdentifiers = Games.getInstance()
        mapOf(
            "gid" to gid,
            "user_id" to userId,
            "platform_type" to platformType,
            "screenshot_id" to screenshotId,
            "image_url" to imageUrl,
            "media_type" to info.mimeType,
            "set_id" to info.id,
            "set_title" to info.title,
            "situation" to info.situation,
            "location" to info.location,
            "gcid" to (identifiers.characterID ?: ""),
            "world_id" to (identifiers.worldID ?: "")
        )
    }
}
