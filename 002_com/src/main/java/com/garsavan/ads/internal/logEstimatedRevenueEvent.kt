/*
 * Logs an estimated-revenue event when a shown ad reports revenue. It combines the ad's fields
 * with the format type name, the country code, the mediator name and details from the served-ad
 * snapshot.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent

internal suspend fun GarsavanAdsImpl.logEstimatedRevenueEvent(
    event: ShowEvent,
    adFormatType: GarsavanAdFormatType,
    servedAd: ServedAdSnapshot?,
    isHoldout: Boolean,
) {
    // Callers must pass a ShowEvent.Revenue, since any other subtype makes this cast throw
    // ClassCastException.
    val garsavanAd = (event as ShowEvent.Revenue).adInternal
    // With no served-ad snapshot, the bid floor and fallback flag are passed as null.
    logEstimatedAdRevenueEvent(
        eventRepository,
        garsavanAd.requestId,
        garsavanAd.adLoadId,
        garsavanAd.placementTag,
        garsavanAd.adUnitId,
        garsavanAd.adFormat,
        garsavanAd.networkName,
        garsavanAd.revenue,
        garsavanAd.creativeId,
        isHoldout,
        configRepository.initOutcome,
        adFormatType.name,
        mediationInitializer.countryCode,
        mediatorName,
        // Prefer the consent captured with the served ad, else take the current one
        servedAd?.consent ?: consentSnapshotProvider(),
        servedAd?.overrideBidFloor,
        servedAd?.isFallback,
    )
}
