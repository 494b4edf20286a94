/*
 * Describes a telemetry request that carries one log entry and a flag saying whether it was
 * already sent. The path is empty, so the request targets the base URL itself.
 */
package com.callalin.core_ktx.core.networking.rpcs.log

import com.callalin.core_ktx.core.log.model.NXPToyLog
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest

class NXPPlexLoggingRequest(
    var toyLog: NXPToyLog,
    var isSentLog: Boolean = false // Bool 값, 이미 전송되었는지 여부 값
) : NXPRequest {

    /**
     * Exposed read-only through headers, and starts empty.
     */
    private val _headersDelegete = LinkedHashMap<String, Any>()

    override val headers: Map<String, Any>
        get() = _headersDelegete

    override val additionalHeaders: Map<String, Any> = emptyMap()

    override val pathVariable: List<Pair<String, String>>? = emptyList()

    override var requestValues: Map<String, Any> = mapOf()

    override val baseUrl: String = "https://telemetry.example:6110"

    override val path: String = ""
}
