/*
 * A stamp request: the Store server path and values its caller gives, sent with the stamp headers
 * of NXPStampRequestBase.
 */
package com.callalin.core_ktx.core.networking.rpcs.stamp.request

class NXPStampRequest(
    ticket: String,
    override val path: String,
    override val requestValues: Map<String, Any> = emptyMap()
) : NXPStampRequestBase(ticket) {
    override val additionalHeaders: Map<String, Any>? = null

    override val pathVariable: List<Pair<String, String>>? = null
}
