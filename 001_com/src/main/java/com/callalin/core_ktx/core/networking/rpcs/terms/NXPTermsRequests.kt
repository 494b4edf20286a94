/*
 * The terms requests to the SDK API server, with the user's credential: the list of terms with the
 * user's answers, and the user's answers put (with the sign-in ticket, when there is one, which the
 * server answers with a new npToken).
 */
package com.callalin.core_ktx.core.networking.rpcs.terms

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential
import com.callalin.core.session.model.NXToyTerm
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi.NXPSdkApiRequestBase

class NXPTermsListRequest(override var authRequestCredential: NXPAuthRequestCredential) : NXPSdkApiRequestBase() {
    override val additionalHeaders: Map<String, Any>? = null
    override val pathVariable: List<Pair<String, String>>? = null
    override val requestValues: Map<String, Any> = emptyMap()
    override val path: String = "/terms/list"
}

class NXPTermsAgreeRequest(
    override var authRequestCredential: NXPAuthRequestCredential,
    terms: List<NXToyTerm>,
    ticket: String?
) : NXPSdkApiRequestBase() {
    override val additionalHeaders: Map<String, Any>? = null
    override val pathVariable: List<Pair<String, String>>? = null
    override val requestValues: Map<String, Any> =
        mapOf("terms" to terms.map { mapOf("termID" to it.termID, "isAgree" to it.isAgree) }) +
            (if (ticket != null) mapOf("ticket" to ticket) else emptyMap())
    override val path: String = "/terms/agree"
}

/** The terms listed (terms/list), or the npToken given for the ticket (terms/agree; null without one). */
class NXPTermsResponse(val terms: List<NXToyTerm>? = null, val npToken: String? = null) : NXPResponse
