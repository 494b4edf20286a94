/*
 * Stamps events with their common ids and time and hands them to the events API client to queue.
 * queueEvent reads the current environment and copies it into the event just before queuing. The
 * session id an event carries is therefore the one in effect at queue time, not at creation.
 * refreshSession changes that session for every later queue call.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.EventEvictionEvent
import com.garsavan.internal.backend.model.FullStateUpdateEvent
import com.garsavan.internal.backend.model.ImpressionEvent
import com.garsavan.internal.backend.model.InstallEvent
import com.garsavan.internal.backend.model.PartialStateUpdateEvent
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.backend.model.SdkInitializeCompletedEvent
import com.garsavan.internal.backend.model.SdkInitializeFailedEvent
import com.garsavan.internal.backend.model.SessionStartEvent
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import java.util.concurrent.CancellationException

/**
 * Builds the common part of every event and queues events for upload, each with the environment
 * (device, app, session) in effect when it is queued.
 */
class EventRepository internal constructor(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val sdkVersion: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val uniqueIdGenerator: UniqueIdGenerator,
) {
    data class BaseEventParams(val eventId: String, val appId: String, val eventTime: Long, val userId: String)

    /**
     * Each call draws a fresh eventId and reads the clock once; appId and userId are the same for
     * every event of this repository.
     */
    fun createBaseEventParams(): BaseEventParams =
        BaseEventParams(uniqueIdGenerator(), appId, timeProvider.currentTimeMillis(), userId)

    /**
     * Asks the device info provider on every call, passing this SDK's version; nothing is cached
     * here.
     */
    suspend fun getEnvironmentAttributes(): EnvironmentAttributes = deviceInfoProvider.getEnvironmentAttributes(sdkVersion)

    /** Starts a new session; the events queued from now on carry its id. */
    suspend fun refreshSession() {
        /**
         * Only the provider holds session state, and events already queued keep the session they
         * were stamped with.
         */
        deviceInfoProvider.refreshSession()
    }

    /**
     * Maps the client's result to Unit. Cancellation is rethrown so the coroutine stops. Any other
     * exception, from the environment lookup or the client, becomes a failed Result instead of
     * reaching the caller.
     */
    suspend fun queueEvent(event: BaseEvent): Result<Unit> = try {
        eventsApiClient.queueEvent(event.withEnvironment(getEnvironmentAttributes())).map { }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Uses each subclass's copy(), since the sealed base has none. The when has no else branch, so
     * a new event subclass must be added here or the build fails.
     */
    private fun BaseEvent.withEnvironment(environment: EnvironmentAttributes): BaseEvent = when (this) {
        is AdClickedEvent -> copy(environmentAttributes = environment)
        is AdHiddenEvent -> copy(environmentAttributes = environment)
        is AdShowFailedEvent -> copy(environmentAttributes = environment)
        is BidResponseEvent -> copy(environmentAttributes = environment)
        is EstimatedAdRevenueEvent -> copy(environmentAttributes = environment)
        is AdReviewCreativeIdGeneratedEvent -> copy(environmentAttributes = environment)
        is SdkInitializeAttemptEvent -> copy(environmentAttributes = environment)
        is SdkInitializeFailedEvent -> copy(environmentAttributes = environment)
        is SdkInitializeCompletedEvent -> copy(environmentAttributes = environment)
        is EventEvictionEvent -> copy(environmentAttributes = environment)
        is PurchaseEvent -> copy(environmentAttributes = environment)
        is SessionStartEvent -> copy(environmentAttributes = environment)
        is InstallEvent -> copy(environmentAttributes = environment)
        is ImpressionEvent -> copy(environmentAttributes = environment)
        is CustomEvent -> copy(environmentAttributes = environment)
        is FullStateUpdateEvent -> copy(environmentAttributes = environment)
        is PartialStateUpdateEvent -> copy(environmentAttributes = environment)
    }
}
