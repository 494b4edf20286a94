/*
 * The community requests to the SDK API server, with the user's credential: entering a community
 * (0: the service's own) at its home, a board or a thread, which the server checks and counts as
 * the user's visit, and the number of the community's records new to the user since the last
 * visit. The server answers a refusal with its errorCode (such as 2: no such community, board or
 * thread) and errorText.
 */
package com.callalin.core_ktx.core.networking.rpcs.community

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi.NXPSdkApiRequestBase

class NXPCommunityEnterRequest(
    override var authRequestCredential: NXPAuthRequestCredential,
    communityId: Long,
    params: Map<String, String>,
    serviceId: String
) : NXPSdkApiRequestBase() {
    override val additionalHeaders: Map<String, Any>? = null
    override val pathVariable: List<Pair<String, String>>? = null
    override val requestValues: Map<String, Any> = mapOf("communityId" to communityId, "serviceId" to serviceId) + params
    override val path: String = "/community/enter"
}

class NXPCommunityAlarmRequest(override var authRequestCredential: NXPAuthRequestCredential, communityId: Long) : NXPSdkApiRequestBase() {
    override val additionalHeaders: Map<String, Any>? = null
    override val pathVariable: List<Pair<String, String>>? = null
    override val requestValues: Map<String, Any> = mapOf("communityId" to communityId)
    override val path: String = "/community/alarm"
}

/** errorCode 0 for a request done; newRecordNum the alarm's count. */
class NXPCommunityResponse(val errorCode: Int = 0, val errorText: String? = null, val newRecordNum: Int = 0) : NXPResponse
