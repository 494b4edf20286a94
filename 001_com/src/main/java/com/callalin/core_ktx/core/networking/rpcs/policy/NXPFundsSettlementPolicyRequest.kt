/*
 * Puts the user's birth month (year and month as plain digits, "20053" for March 2005) to the SDK API
 * server's funds-settlement policy; the answer's isSubscription is the purchase rule that applies
 * to the user (0 or 2 for a minor, 1 for an adult).
 */
package com.callalin.core_ktx.core.networking.rpcs.policy

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi.NXPSdkApiRequestBase

class NXPFundsSettlementPolicyRequest(
    override var authRequestCredential: NXPAuthRequestCredential,
    birthday: String
) : NXPSdkApiRequestBase() {
    override val additionalHeaders: Map<String, Any>? = null
    override val pathVariable: List<Pair<String, String>>? = null
    override val requestValues: Map<String, Any> = mapOf("birthday" to birthday)
    override val path: String = "/policy/funds-settlement"
}

class NXPFundsSettlementPolicyResponse(val isSubscription: Int = -1) : NXPResponse
