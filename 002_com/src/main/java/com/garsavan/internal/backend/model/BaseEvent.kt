package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An event for the events endpoint. The family is sealed so that a queue of events can be stored
 * and read back with one polymorphic serializer.
 */
@Serializable
sealed class BaseEvent {
    abstract val eventId: String
    abstract val appId: String
    abstract val eventTime: Long
    abstract val userId: String
    abstract val eventType: String
    abstract val environmentAttributes: EnvironmentAttributes?
}

/** An event about one ad: which request and load it came from, its unit, format and source. */
@Serializable
sealed class AdEvent : BaseEvent() {
    abstract val requestId: String?
    abstract val adLoadId: String?
    abstract val cpmFloorAdUnitId: String?
    abstract val adFormat: String
    abstract val adSource: String?
    abstract val creativeId: String?
    abstract val mediationCountryCode: String?
    abstract val isHoldout: Boolean?
    abstract val initOutcome: InitOutcome?
}

/** An event the host app logs, with its own free payload. */
@Serializable
sealed class CoreEvent : BaseEvent() {
    abstract val customPayload: Map<String, JsonElement>?
}

/** An event that sets the user's state attributes, all of them or some. */
@Serializable
sealed class StateUpdateEvent : BaseEvent() {
    abstract val userStateAttributes: Map<String, JsonElement>
}
