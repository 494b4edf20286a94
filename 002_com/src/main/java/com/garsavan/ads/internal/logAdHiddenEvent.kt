/*
 * Turns one ad's hidden event into a repository log call, sending the ad's own fields along with
 * the holdout flag and the init outcome read at call time.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdHiddenEvent

internal suspend fun GarsavanAdsImpl.logAdHiddenEvent(garsavanAd: GarsavanAdInternal, isHoldout: Boolean) =
    logAdHiddenEvent(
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
