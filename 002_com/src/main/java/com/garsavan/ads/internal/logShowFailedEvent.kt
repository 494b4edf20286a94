/*
 * Logs a show failure for one ad, with a message built from the format type name and the failure's
 * error message.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent

/**
 * The event must be a ShowEvent.Failed, or the cast inside the message throws.
 */
internal suspend fun GarsavanAdsImpl.logShowFailedEvent(
    garsavanAd: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, event: ShowEvent,
) = logAdShowFailedEvent(
    eventRepository,
    garsavanAd.requestId,
    garsavanAd.adLoadId,
    adFormatType.name,
    garsavanAd.networkName,
    garsavanAd.creativeId,
    isHoldout,
    configRepository.initOutcome,
    "Show failed for ${adFormatType.name}, Error: ${(event as ShowEvent.Failed).error.message}",
    garsavanAd.adUnitId,
)
