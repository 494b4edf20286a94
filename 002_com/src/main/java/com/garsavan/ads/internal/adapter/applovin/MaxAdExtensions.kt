package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdNetworkResponse
import com.garsavan.ads.GarsavanAdWaterfallInfo

/**
 * Extension functions for converting mediation SDK objects to Garsavan objects.
 */

/**
 * Convert MaxAd to GarsavanAdInternal.
 *
 * @param requestId Request identifier for this ad.
 * @param adLoadId  Identifier of the successful load this ad belongs to.
 * @param revenueOverride Optional revenue value passed along with the raw MAX `revenue`.
 */
internal fun MaxAd.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    revenueOverride: Double? = null
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = adUnitId,
    revenue = revenue,
    networkName = networkName,
    placement = placement,
    format = format.label,
    creativeId = creativeId,
    requestLatencyMillis = requestLatencyMillis,
    networkPlacement = networkPlacement.takeIf { it.isNotBlank() },
    revenuePrecision = revenuePrecision.takeIf { it.isNotBlank() },
    waterfall = waterfall?.toGarsavanWaterfallInfo(),
    revenueOverride = revenueOverride
)

/**
 * Convert MaxError to GarsavanAdError.
 *
 * @param adUnitId Ad unit ID to stamp into the error.
 */
internal fun MaxError.toGarsavanAdError(adUnitId: String?) = GarsavanAdError(
    adUnitId = adUnitId,
    message = message,
    code = code
)

/**
 * Convert MaxAdWaterfallInfo to GarsavanAdWaterfallInfo.
 */
internal fun MaxAdWaterfallInfo.toGarsavanWaterfallInfo() = GarsavanAdWaterfallInfo(
    name = name,
    testName = testName,
    latencyMillis = latencyMillis,
    networkResponses = networkResponses.map { it.toGarsavanNetworkResponse() }
)

/**
 * Maps load states to lowercase wire strings. Any state not matched below falls back to
 * "not_attempted", so it cannot be told apart from AD_LOAD_NOT_ATTEMPTED. toGarsavanNetworkResponse
 * similarly uses empty strings and -1 when mediatedNetwork is null.
 */
private fun MaxNetworkResponseInfo.AdLoadState.toWireString(): String = when (this) {
    MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED -> "not_attempted"
    MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "loaded"
    MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> "failed_to_load"
    else -> "not_attempted"
}

/**
 * Convert MaxNetworkResponseInfo to GarsavanAdNetworkResponse.
 */
internal fun MaxNetworkResponseInfo.toGarsavanNetworkResponse() = GarsavanAdNetworkResponse(
    adLoadState = adLoadState.toWireString(),
    networkName = mediatedNetwork?.name ?: "",
    adapterClassName = mediatedNetwork?.adapterClassName ?: "",
    adapterVersion = mediatedNetwork?.adapterVersion ?: "",
    sdkVersion = mediatedNetwork?.sdkVersion ?: "",
    initializationStatus = mediatedNetwork?.initializationStatus?.code ?: -1,
    isBidding = isBidding,
    latencyMillis = latencyMillis,
    errorCode = error?.code,
    errorMessage = error?.message
)
