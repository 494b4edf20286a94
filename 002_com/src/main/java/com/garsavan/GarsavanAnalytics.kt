package com.garsavan

/**
 * The public analytics API. Each payload is a JSON object given as a string; the calls return at
 * once and the events are sent in the background.
 */
interface GarsavanAnalytics {
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?
    )

    fun logSessionStartEvent(customPayloadJson: String?)

    fun logInstallEvent(customPayloadJson: String?)

    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?
    )

    fun logCustomEvent(eventType: String, customPayloadJson: String?)

    fun logFullStateUpdateEvent(userStateAttributesJson: String)

    fun logPartialStateUpdateEvent(userStateAttributesJson: String)
}
