/*
 * Asks the SDK API server for a game's on-demand resource information, with the web token as a
 * bearer token.
 */
package com.callalin.core_ktx.core.networking.rpcs.obd.request

import com.callalin.core.android.NXPApplicationConfigInterface
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest

class NXPGetGameInformationRequest(applicationId: String, environment: String, webToken: String) : NXPRequest {
    override val headers: Map<String, Any> = mapOf("Authorization" to "Bearer $webToken")

    override val additionalHeaders: Map<String, Any>? = null

    override val pathVariable: List<Pair<String, String>>? = null

    override val requestValues: Map<String, Any> = mapOf("application_id" to applicationId, "environment" to environment)

    override val baseUrl: String = NXPApplicationConfigManager.getInstance()
        .getServerURL(NXPApplicationConfigInterface.ServerType.SdkApi)

    override val path: String = "/obd/game-information"
}
