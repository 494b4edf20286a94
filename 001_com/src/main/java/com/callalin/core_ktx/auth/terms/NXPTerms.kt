/*
 * The terms of service on the SDK API server (through NXPNetworkManager): the list with the user's
 * answers, and the answers put. Each completion runs on the main thread with the answer or the error.
 */
package com.callalin.core_ktx.auth.terms

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential
import com.callalin.core.session.model.NXToyTerm
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.NXPNetworkCallback
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.networking.rpcs.terms.NXPTermsAgreeRequest
import com.callalin.core_ktx.core.networking.rpcs.terms.NXPTermsListRequest
import com.callalin.core_ktx.core.networking.rpcs.terms.NXPTermsResponse

object NXPTerms {
    @JvmStatic
    fun fetchTermsList(credential: NXPAuthRequestCredential, completion: (List<NXToyTerm>?, NXPError?) -> Unit) =
        request(NXPTermsListRequest(credential)) { response, error -> completion(response?.let { it.terms.orEmpty() }, error) }

    /** Puts each term's isAgree; the completion gets the new npToken (null without a ticket) or the error. */
    @JvmStatic
    fun agreeTerms(credential: NXPAuthRequestCredential, terms: List<NXToyTerm>, ticket: String?, completion: (String?, NXPError?) -> Unit) =
        request(NXPTermsAgreeRequest(credential, terms, ticket)) { response, error -> completion(response?.npToken, error) }

    private fun request(request: NXPRequest, completion: (NXPTermsResponse?, NXPError?) -> Unit) =
        NXPNetworkManager.request(request, NXPTermsResponse::class.java, object : NXPNetworkCallback<NXPTermsResponse> {
            override fun onSuccess(response: NXPTermsResponse) = completion(response, null)
            override fun onFailure(nxpError: NXPError) = completion(null, nxpError)
        })
}
