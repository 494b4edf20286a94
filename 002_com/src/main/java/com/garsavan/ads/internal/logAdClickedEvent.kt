package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent

/**
 * The init outcome is read at the moment of the click. The format comes from the ad's own
 * adFormat, not a GarsavanAdFormatType.
 */
internal suspend fun GarsavanAdsImpl.logAdClickedEvent(garsavanAd: GarsavanAdInternal, isHoldout: Boolean) =
    logAdClickedEvent(
        eventRepository,
        garsavanAd.requestId,
        garsavanAd.adLoadId,
        garsavanAd.placementTag,
        garsavanAd.adUnitId,
        garsavanAd.adFormat,
        garsavanAd.networkName,
        garsavanAd.creativeId,
        isHoldout,
        configRepository.initOutcome,
    )
