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
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger

/**
 * Convenience helpers for EventRepository to construct and queue common events quickly.
 * These construct the appropriate typed event and delegate to queueEvent.
 */
suspend fun EventRepository.logAdHiddenEvent(
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    networkVersion: String?,
    mediationName: String?,
    errorMessage: String?,
    isShown: Boolean,
    initOutcome: InitOutcome?
): Result<Unit> {
    // Base parameters are read once per event, so eventId, appId, eventTime and userId all come
    // from the same call.
    val baseEventParams = createBaseEventParams()
    // mediationName is sent in the event's adSource field because this event has no separate
    // mediation field.
    val event = AdHiddenEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        adType = adType,
        adUnitId = adUnitId,
        networkName = networkName,
        networkVersion = networkVersion,
        adSource = mediationName,
        errorMessage = errorMessage,
        initOutcome = initOutcome,
        placement = placement,
        isShown = isShown
    )
    // The queueing result is returned unchanged and nothing is retried here.
    return queueEvent(event)
}

suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
    placement: String?,
    errorMessage: String?,
    initOutcome: InitOutcome?,
    isShown: Boolean,
) {
    // Only placement, error message, init outcome and isShown are known on this path, so every ad
    // and network field is sent as null. The queueing Result is dropped here too.
    logAdShowFailedEvent(
        adType = null,
        adUnitId = null,
        placement = placement,
        networkName = null,
        networkVersion = null,
        mediationName = null,
        isShown = isShown,
        initOutcome = initOutcome,
        errorMessage = errorMessage
    )
}

/**
 * Parameter order differs from the sibling helpers because mediationName comes last. Call it with
 * named arguments so values do not shift between fields.
 */
suspend fun EventRepository.logAdShowFailedEvent(
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    networkVersion: String?,
    isShown: Boolean,
    initOutcome: InitOutcome?,
    errorMessage: String?,
    mediationName: String?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // As with the hidden and clicked events, mediationName lands in adSource.
    val event = AdShowFailedEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        adType = adType,
        adUnitId = adUnitId,
        adSource = mediationName,
        placement = placement,
        networkName = networkName,
        networkVersion = networkVersion,
        initOutcome = initOutcome,
        isShown = isShown,
        errorMessage = errorMessage
    )

    return queueEvent(event)
}

suspend fun EventRepository.logAdClickedEvent(
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    networkVersion: String?,
    mediationName: String?,
    errorMessage: String?,
    isShown: Boolean,
    initOutcome: InitOutcome?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    val event = AdClickedEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        adType = adType,
        adUnitId = adUnitId,
        networkName = networkName,
        networkVersion = networkVersion,
        adSource = mediationName,
        errorMessage = errorMessage,
        initOutcome = initOutcome,
        placement = placement,
        isShown = isShown
    )
    return queueEvent(event)
}

/**
 * Log AdReviewCreativeIdGeneratedEvent event
 */
suspend fun EventRepository.logAdReviewCreativeIdGeneratedEvent(
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    networkVersion: String?,
    mediationName: String?,
    isShown: Boolean,
    initOutcome: InitOutcome?,
    creativeId: String?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // Unlike the hidden, clicked and show-failed events, this event has its own mediationName
    // field, and creativeId is sent as reviewCreativeId.
    val event = AdReviewCreativeIdGeneratedEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        adType = adType,
        adUnitId = adUnitId,
        placement = placement,
        networkName = networkName,
        networkVersion = networkVersion,
        mediationName = mediationName,
        reviewCreativeId = creativeId,
        isShown = isShown,
        initOutcome = initOutcome
    )
    return queueEvent(event)
}

suspend fun EventRepository.logEstimatedAdRevenueEvent(
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    networkVersion: String?,
    mediationName: String?,
    revenue: Double?,
    adSource: String?,
    isShown: Boolean,
    initOutcome: InitOutcome?,
    currency: String?,
    precision: String?,
    revenueSource: String?,
    consentSnapshot: ConsentSnapshot,
    cpm: Double? = null,
    isBidded: Boolean? = null
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // mediationName and adSource are separate fields here, so both must be passed. Consent flags
    // are taken from the snapshot handed in by the caller.
    val event = EstimatedAdRevenueEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        adType = adType,
        adUnitId = adUnitId,
        networkName = networkName,
        networkVersion = networkVersion,
        mediationName = mediationName,
        adSource = adSource,
        precision = precision,
        isShown = isShown,
        initOutcome = initOutcome,
        revenue = revenue,
        placement = placement,
        currency = currency,
        revenueSource = revenueSource,
        hasUserConsent = consentSnapshot.hasUserConsent,
        doNotSell = consentSnapshot.doNotSell,
        cpm = cpm,
        isBidded = isBidded
    )
    return queueEvent(event)
}

suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adSource: String?,
    adUnitForBidRequest: String?,
    initOutcome: InitOutcome?,
    isPostBid: Boolean,
    postBidValue: String?,
    consentSnapshot: ConsentSnapshot
) {
    // Bid response fields are reused for this case. adSource fills both networkName and errorCode,
    // bidderName carries adUnitForBidRequest, and isSuccess mirrors isPostBid. The queueing Result
    // is dropped, so callers cannot see a failed enqueue.
    logBidResponseEvent(
        adType = null,
        adUnitId = null,
        placement = null,
        networkName = adSource,
        networkVersion = null,
        mediationName = null,
        isTestMode = false,
        bidderName = adUnitForBidRequest,
        bidPrice = null,
        adFormat = null,
        isSuccess = isPostBid,
        initOutcome = initOutcome,
        timeToRespondMs = null,
        errorCode = adSource,
        requestId = null,
        postBidValue = postBidValue,
        consentSnapshot = consentSnapshot,
    )
}

suspend fun EventRepository.logBidResponseEvent(
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    networkVersion: String?,
    mediationName: String?,
    isTestMode: Boolean,
    bidderName: String?,
    bidPrice: Double?,
    adFormat: String?,
    isSuccess: Boolean,
    initOutcome: InitOutcome?,
    timeToRespondMs: Long?,
    errorCode: String?,
    requestId: String?,
    postBidValue: String?,
    consentSnapshot: ConsentSnapshot,
    cpm: Double? = null,
    isBidded: Boolean? = null
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // cpm and isBidded stay null unless the caller passes them.
    val event = BidResponseEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        adType = adType,
        adUnitId = adUnitId,
        mediationName = mediationName,
        networkName = networkName,
        networkVersion = networkVersion,
        adFormat = adFormat,
        requestId = requestId,
        isSuccess = isSuccess,
        initOutcome = initOutcome,
        isTestMode = isTestMode,
        bidPrice = bidPrice,
        timeToRespondMs = timeToRespondMs,
        errorCode = errorCode,
        bidderName = bidderName,
        placement = placement,
        postBidValue = postBidValue,
        cpm = cpm,
        isBidded = isBidded,
        hasUserConsent = consentSnapshot.hasUserConsent,
        doNotSell = consentSnapshot.doNotSell
    )
    return queueEvent(event)
}

/**
 * Log purchase event
 */
suspend fun EventRepository.logPurchaseEvent(
    productId: String?,
    productName: String?,
    price: Double,
    currency: String?,
    transactionId: String?,
    orderId: String?,
    customParams: Map<String, Any?>?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    val event = PurchaseEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        productId = productId,
        productName = productName,
        price = price,
        currency = currency,
        transactionId = transactionId,
        orderId = orderId,
        customParams = customParams
    )
    return queueEvent(event)
}

/**
 * Log session start event
 */
suspend fun EventRepository.logSessionStartEvent(
    customParams: Map<String, Any?>?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    val event = SessionStartEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        customParams = customParams
    )
    // Base parameters were read before this refresh, so the session start event carries the values
    // in effect before it. The refresh still happens if queueEvent then fails.
    refreshSession()
    return queueEvent(event)
}

suspend fun EventRepository.logInstallEvent(
    customParams: Map<String, Any?>?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // appVersion comes from the environment attributes because the base parameters do not include
    // it.
    val environmentAttributes = getEnvironmentAttributes()
    val event = InstallEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        appVersion = environmentAttributes.appVersion,
        customParams = customParams
    )
    return queueEvent(event)
}

suspend fun EventRepository.logImpressionEvent(
    revenue: Double,
    adType: String?,
    adUnitId: String?,
    placement: String?,
    networkName: String?,
    customParams: Map<String, Any?>?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    // revenue is required here, unlike the estimated revenue event where it may be null.
    val event = ImpressionEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        revenue = revenue,
        adType = adType,
        adUnitId = adUnitId,
        placement = placement,
        networkName = networkName,
        customParams = customParams
    )
    return queueEvent(event)
}

suspend fun EventRepository.logFullStateUpdateEvent(
    customParams: Map<String, Any?>?
): Result<Unit> {
    val baseEventParams = createBaseEventParams()
    val event = FullStateUpdateEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        customParams = customParams
    )
    return queueEvent(event)
}

suspend fun EventRepository.logPartialStateUpdateEvent(
    customParams: Map<String, Any?>?
) : Result<Unit> {
    val baseEventParams = createBaseEventParams()
    val event = PartialStateUpdateEvent(
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        customParams = customParams
    )

    return queueEvent(event)
}

suspend fun EventRepository.logBidRequestSkippedDueToCooldown(
    adType: String?,
    mediationName: String?,
    networkName: String?,
    postBidValue: String?,
    requestId: String?,
    initOutcome: InitOutcome?,
    consentSnapshot: ConsentSnapshot,
): Result<Unit> {
    // A fixed bidderName string marks the skip and networkName doubles as errorCode. isSuccess is
    // always false, and cpm and isBidded stay at their null defaults.
    return logBidResponseEvent(
        adType = adType,
        adUnitId = null,
        placement = null,
        networkName = networkName,
        networkVersion = null,
        mediationName = mediationName,
        isTestMode = false,
        bidderName = "skipped because of cooldown",
        bidPrice = null,
        adFormat = null,
        isSuccess = false,
        initOutcome = initOutcome,
        timeToRespondMs = null,
        errorCode = networkName,
        requestId = requestId,
        postBidValue = postBidValue,
        consentSnapshot = consentSnapshot
    )
}

/**
 * Log custom event with any event type string following event naming convention:
 * camelCase without spaces (e.g., "buttonClicked", "levelCompleted", "customAction")
 */
suspend fun EventRepository.logCustomEvent(
    eventType: String,
    customParams: Map<String, Any?>?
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
    
    val baseEventParams = createBaseEventParams()
    val event = CustomEvent(
        eventType = eventType,
        eventId = baseEventParams.eventId,
        appId = baseEventParams.appId,
        eventTime = baseEventParams.eventTime,
        userId = baseEventParams.userId,
        customParams = customParams
    )
    return queueEvent(event)
}
