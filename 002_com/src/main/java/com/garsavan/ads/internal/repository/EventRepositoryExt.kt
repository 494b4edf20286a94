package com.garsavan.ads.internal.repository

import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.FullStateUpdateEvent
import com.garsavan.internal.backend.model.ImpressionEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InstallEvent
import com.garsavan.internal.backend.model.PartialStateUpdateEvent
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.SessionStartEvent
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.validatePayload
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonElement

/**
 * Convenience helpers for EventRepository to construct and queue common events quickly.
 * These construct the appropriate typed event and delegate to queueEvent.
 *
 * In the ad helpers adType is the ad format.
 */
internal suspend fun logAdHiddenEvent(
    eventRepository: EventRepository,
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    adUnitId: String,
    adType: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?
): Result<Unit> {
    // Base parameters are read once per event, so eventId, appId, eventTime and userId all come
    // from the same call.
    val baseEventParams = eventRepository.createBaseEventParams()
    // The network that served the ad is sent in the event's adSource field.
    val event = AdHiddenEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = adUnitId,
        adFormat = adType,
        adSource = networkName,
        creativeId = creativeId,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        placementTag = placementTag
    )
    // The queueing result is returned unchanged and nothing is retried here.
    return eventRepository.queueEvent(event)
}

suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
    adType: String,
    errorMessage: String?,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
) {
    // Only the format, error message, init outcome and holdout flag are known on this path, so
    // every ad and network field is sent as null. The queueing Result is dropped here too.
    logAdShowFailedEvent(
        eventRepository = this,
        requestId = null,
        adLoadId = null,
        adType = adType,
        networkName = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        errorMessage = errorMessage,
        adUnitId = null
    )
}

/**
 * Parameter order differs from the sibling helpers because the ad unit id comes last. Call it with
 * named arguments so values do not shift between fields.
 */
internal suspend fun logAdShowFailedEvent(
    eventRepository: EventRepository,
    requestId: String?,
    adLoadId: String?,
    adType: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    errorMessage: String?,
    adUnitId: String?
): Result<Unit> {
    val baseEventParams = eventRepository.createBaseEventParams()
    // As with the hidden and clicked events, the network lands in adSource.
    val event = AdShowFailedEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = adUnitId,
        adFormat = adType,
        adSource = networkName,
        creativeId = creativeId,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        errorMessage = errorMessage
    )

    return eventRepository.queueEvent(event)
}

internal suspend fun logAdClickedEvent(
    eventRepository: EventRepository,
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    adUnitId: String,
    adType: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?
): Result<Unit> {
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = AdClickedEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = adUnitId,
        adFormat = adType,
        adSource = networkName,
        creativeId = creativeId,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        placementTag = placementTag
    )
    return eventRepository.queueEvent(event)
}

/**
 * Log AdReviewCreativeIdGeneratedEvent event
 */
internal suspend fun EventRepository.logAdReviewCreativeIdGeneratedEvent(
    requestId: String?,
    adLoadId: String?,
    adUnitId: String?,
    adFormat: String,
    networkName: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    mediatorCountryCode: String?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // The network that served the ad is sent as adSource, and the review creative id as creativeId.
    val event = AdReviewCreativeIdGeneratedEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = adUnitId,
        adFormat = adFormat,
        adSource = networkName,
        creativeId = creativeId,
        mediationCountryCode = mediatorCountryCode,
        isHoldout = isHoldout,
        initOutcome = initOutcome
    )
    return queueEvent(event)
}

/**
 * The last two values come from the served ad, when the caller has one: the bid floor it was
 * served at, and whether it was a fallback unit.
 */
internal suspend fun logEstimatedAdRevenueEvent(
    eventRepository: EventRepository,
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    adUnitId: String,
    adType: String,
    networkName: String?,
    revenue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    adSourceFormat: String,
    mediatorCountryCode: String?,
    mediatorName: String,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null
): Result<Unit> {
    val baseEventParams = eventRepository.createBaseEventParams()
    // The mediator and the network that served the ad are separate fields here, so both must be
    // passed. Consent flags are taken from the snapshot handed in by the caller.
    val event = EstimatedAdRevenueEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = adUnitId,
        adFormat = adType,
        adSource = networkName,
        creativeId = creativeId,
        mediationCountryCode = mediatorCountryCode,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        placementTag = placementTag,
        revenue = revenue,
        adSourceFormat = adSourceFormat,
        mediatorName = mediatorName,
        hasUserConsent = consent.hasUserConsent,
        doNotSell = consent.doNotSell,
        overrideBidFloor = overrideBidFloor,
        isFallback = isFallback
    )
    return eventRepository.queueEvent(event)
}

internal suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adType: String?,
    errorMessage: String?,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
    mediatorName: String?,
    consentSnapshot: ConsentSnapshot
) {
    // A load refused because the mediation SDK is not initialized is sent as a failed bid
    // response with no ad. The queueing Result is dropped, so callers cannot see a failed enqueue.
    logBidResponseEvent(
        eventRepository = this,
        requestId = null,
        adLoadId = null,
        placementTag = null,
        adType = adType ?: "",
        networkName = null,
        adUnitId = null,
        isSuccess = false,
        errorMessage = errorMessage,
        prebidWinningPrice = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        timeTaken = null,
        adSourceFormat = adType,
        mediatorCountryCode = null,
        mediatorName = mediatorName,
        consent = consentSnapshot,
    )
}

internal suspend fun logBidResponseEvent(
    eventRepository: EventRepository,
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adType: String,
    networkName: String?,
    adUnitId: String?,
    isSuccess: Boolean,
    errorMessage: String?,
    prebidWinningPrice: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    timeTaken: Long?,
    adSourceFormat: String?,
    mediatorCountryCode: String?,
    mediatorName: String?,
    consent: ConsentSnapshot
): Result<Unit> {
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = BidResponseEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = adUnitId,
        adFormat = adType,
        adSource = networkName,
        creativeId = creativeId,
        mediationCountryCode = mediatorCountryCode,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        placementTag = placementTag,
        isSuccess = isSuccess,
        errorMessage = errorMessage,
        prebidWinningPrice = prebidWinningPrice,
        timeTaken = timeTaken,
        adSourceFormat = adSourceFormat,
        mediatorName = mediatorName,
        hasUserConsent = consent.hasUserConsent,
        doNotSell = consent.doNotSell
    )
    return eventRepository.queueEvent(event)
}

/**
 * Log purchase event
 */
suspend fun logPurchaseEvent(
    eventRepository: EventRepository,
    productId: String,
    currencyCode: String,
    totalAmount: Double,
    status: String,
    errorCode: String?,
    referenceId: String?,
    customPayload: Map<String, JsonElement>?
): Result<Unit> {
    val payload = checkPayload(customPayload, "customPayload", "purchase").getOrElse { return Result.failure(it) }
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = PurchaseEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        productId = productId,
        currencyCode = currencyCode,
        totalAmount = totalAmount,
        status = status,
        errorCode = errorCode,
        referenceId = referenceId,
        customPayload = payload
    )
    return eventRepository.queueEvent(event)
}

/**
 * Log session start event
 */
suspend fun logSessionStartEvent(
    eventRepository: EventRepository,
    customPayload: Map<String, JsonElement>?
): Result<Unit> {
    val payload = checkPayload(customPayload, "customPayload", "sessionStart").getOrElse { return Result.failure(it) }
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = SessionStartEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        customPayload = payload
    )
    // Base parameters were read before this refresh, so the event time is the one before it. The
    // event is queued after it, so it carries the new session. The refresh still happens if
    // queueEvent then fails.
    eventRepository.refreshSession()
    return eventRepository.queueEvent(event)
}

suspend fun logInstallEvent(
    eventRepository: EventRepository,
    customPayload: Map<String, JsonElement>?
): Result<Unit> {
    val payload = checkPayload(customPayload, "customPayload", "install").getOrElse { return Result.failure(it) }
    val baseEventParams = eventRepository.createBaseEventParams()
    // appVersion comes from the environment attributes because the base parameters do not include
    // it.
    val environmentAttributes = eventRepository.getEnvironmentAttributes()
    val event = InstallEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        appVersion = environmentAttributes.appVersion,
        customPayload = payload
    )
    return eventRepository.queueEvent(event)
}

suspend fun logImpressionEvent(
    eventRepository: EventRepository,
    value: Double,
    type: String,
    mediator: String,
    source: String,
    placement: String?,
    customPayload: Map<String, JsonElement>?
): Result<Unit> {
    val payload = checkPayload(customPayload, "customPayload", "impression").getOrElse { return Result.failure(it) }
    val baseEventParams = eventRepository.createBaseEventParams()
    // value is required here, unlike the estimated revenue event where revenue may be null.
    val event = ImpressionEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        value = value,
        type = type,
        mediator = mediator,
        source = source,
        placement = placement,
        customPayload = payload
    )
    return eventRepository.queueEvent(event)
}

suspend fun logFullStateUpdateEvent(
    eventRepository: EventRepository,
    userStateAttributes: Map<String, JsonElement>
): Result<Unit> {
    val attributes = checkPayload(userStateAttributes, "userStateAttributes", "fullStateUpdate").getOrElse { return Result.failure(it) }
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = FullStateUpdateEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        userStateAttributes = attributes!!
    )
    return eventRepository.queueEvent(event)
}

suspend fun logPartialStateUpdateEvent(
    eventRepository: EventRepository,
    userStateAttributes: Map<String, JsonElement>
) : Result<Unit> {
    val attributes = checkPayload(userStateAttributes, "userStateAttributes", "partialStateUpdate").getOrElse { return Result.failure(it) }
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = PartialStateUpdateEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        userStateAttributes = attributes!!
    )

    return eventRepository.queueEvent(event)
}

internal suspend fun EventRepository.logBidRequestSkippedDueToCooldown(
    adType: String,
    mediationName: String?,
    networkName: String?,
    requestId: String?,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
    consentSnapshot: ConsentSnapshot,
): Result<Unit> {
    // A fixed error message marks the skip. isSuccess is always false, and no ad was loaded, so
    // the price, creative and latency stay null.
    return logBidResponseEvent(
        eventRepository = this,
        requestId = requestId,
        adLoadId = null,
        placementTag = null,
        adType = adType,
        networkName = networkName,
        adUnitId = null,
        isSuccess = false,
        errorMessage = "skipped because of cooldown",
        prebidWinningPrice = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        timeTaken = null,
        adSourceFormat = adType,
        mediatorCountryCode = null,
        mediatorName = mediationName,
        consent = consentSnapshot
    )
}

/**
 * Log custom event with any event type string following event naming convention:
 * camelCase without spaces (e.g., "buttonClicked", "levelCompleted", "customAction")
 */
suspend fun logCustomEvent(
    eventRepository: EventRepository,
    eventType: String,
    customPayload: Map<String, JsonElement>?
): Result<Unit> {
    // Validate camelCase format
    if (!eventType.matches(Regex("^[a-z]+(?:[A-Z][a-z]*)*$"))) {
        // The pattern needs one or more leading lowercase letters, then any number of parts that
        // each start with a single uppercase letter followed by lowercase letters.
        // "levelCompleted" and "aB" pass. "LevelCompleted", "level2", "level_done" and the empty
        // string fail.
        val error = "Custom eventType '$eventType' is invalid. Must contain only letters in camelCase"
        GarsavanLogger.error(
            "GarsavanAnalytics",
            "Event dropped: $error"
        )
        // An invalid type is logged and returned as a failure before any base parameters are
        // created, so nothing is queued.
        return Result.failure(IllegalArgumentException(error))
    }
    val payload = checkPayload(customPayload, "customPayload", eventType).getOrElse { return Result.failure(it) }
    
    val baseEventParams = eventRepository.createBaseEventParams()
    val event = CustomEvent(
        eventType = eventType,
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        customPayload = payload
    )
    return eventRepository.queueEvent(event)
}

/**
 * A payload from the host app is checked before its event is built: one that breaks the payload
 * rules is reported and its event dropped; a valid one has over-long strings cut.
 */
private fun checkPayload(
    payload: Map<String, JsonElement>?,
    payloadName: String,
    eventName: String
): Result<Map<String, JsonElement>?> {
    if (payload == null) return Result.success(null)
    val error = validatePayload(payload, payloadName)
    if (error != null) {
        GarsavanLogger.error("GarsavanAnalytics", "Event $eventName dropped: $error")
        return Result.failure(IllegalArgumentException(error))
    }
    return Result.success(correctPayloadStrings(payload, eventName))
}
