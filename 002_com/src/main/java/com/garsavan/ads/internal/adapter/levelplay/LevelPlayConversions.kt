package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

/** LevelPlay's ad info in the SDK's terms; LevelPlay reports no latency, network placement or waterfall. */
internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId, adLoadId, adUnitId, revenue, adNetwork, placementName, adFormat, creativeId,
    null, null, precision?.takeIf { it.isNotBlank() }, null, overrideBidFloor,
)

/** An impression's data in the SDK's terms, as a show's revenue. */
internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId, adLoadId, mediationAdUnitId, revenue, adNetwork, placement, adFormat, creativeId,
    null, null, precision?.takeIf { it.isNotBlank() }, null, overrideBidFloor,
)

internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String?) = GarsavanAdError(errorMessage, adUnitId, errorCode)

/** LevelPlay tells its country only with the ads it serves: a known one is handed on. */
internal fun LevelPlayAdInfo.notifyCountry(onCountryReceived: ((String) -> Unit)?) {
    countryCode?.takeIf { it.isNotBlank() }?.let { onCountryReceived?.invoke(it) }
}
