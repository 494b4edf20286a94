/*
 * Base of the requests to the SDK API server: the base URL is that server's from the application
 * config, and the headers carry the request's credential as a bearer token.
 */
package com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi

import com.callalin.core.android.NXPApplicationConfigInterface
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest

abstract class NXPSdkApiRequestBase : NXPRequest {
    abstract var authRequestCredential: NXPAuthRequestCredential

    override val headers: Map<String, Any>
        get() = mapOf("Authorization" to "Bearer ${authRequestCredential.token}")

    override val baseUrl: String
        get() = NXPApplicationConfigManager.getInstance()
            .getServerURL(NXPApplicationConfigInterface.ServerType.SdkApi)
}
