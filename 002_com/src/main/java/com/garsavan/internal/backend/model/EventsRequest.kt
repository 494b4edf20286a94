/*
 * Holds a batch of events, encoded only through EventsRequestSerializer; toString prints the
 * events one after another, separated by a comma and a line break.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable(with = EventsRequestSerializer::class)
data class EventsRequest(
    val events: List<BaseEvent>
) {
    override fun toString(): String {
        return """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n") { it.toString() }}
        |  ]
        """.trimMargin()
    }

    companion object {}
}
