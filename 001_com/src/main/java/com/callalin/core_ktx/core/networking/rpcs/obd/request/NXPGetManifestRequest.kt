/*
 * Fetches a game's resource manifest by its name from the folder the game information gives.
 */
package com.callalin.core_ktx.core.networking.rpcs.obd.request

import com.callalin.core_ktx.core.networking.interfaces.NXPRequest

class NXPGetManifestRequest(manifestUrlString: String, manifestName: String) : NXPRequest {
    override val headers: Map<String, Any> = emptyMap()

    override val additionalHeaders: Map<String, Any>? = null

    override val pathVariable: List<Pair<String, String>>? = null

    override val requestValues: Map<String, Any> = emptyMap()

    override val baseUrl: String = manifestUrlString

    override val path: String = "/$manifestName"
}
