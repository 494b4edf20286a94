/*
 * Describes one request to a server: where it goes (baseUrl + path, then the path variables as
 * query parameters), the headers, and the values sent as its JSON body.
 */
package com.callalin.core_ktx.core.networking.interfaces

import java.net.URLEncoder

interface NXPRequest {
    val headers: Map<String, Any>
    val additionalHeaders: Map<String, Any>?
    val pathVariable: List<Pair<String, String>>?
    val requestValues: Map<String, Any>
    val baseUrl: String
    val path: String
}

/**
 * The path variables as a query string, "?a=1&b=2", or "" when there are none.
 */
fun NXPRequest.assembledParameters(): String =
    pathVariable.orEmpty().takeIf { it.isNotEmpty() }?.joinToString("&", prefix = "?") { (name, value) ->
        URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
    } ?: ""
