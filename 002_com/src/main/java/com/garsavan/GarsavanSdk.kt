package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer

/** The SDK's start and its two parts: analytics always, ads when started with a mediation. */
object GarsavanSdk {
    val ads: GarsavanAdsInternal get() = DependencyContainer.garsavanAds

    val analytics: GarsavanAnalytics get() = DependencyContainer.analytics

    /**
     * Starts the SDK: analytics only without [mediationInfo], else with the ads of that mediation,
     * which then start in the background (a later call with a mediation adds the ads to an
     * analytics-only start). The consent-flow settings and their completion listener apply to MAX.
     */
    @Synchronized
    fun initialize(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
        unitySdkVersion: String?,
    ) {
        if (mediationInfo?.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            DependencyContainer.applovinInitializer.cmpFlowSettings = cmpFlowSettings
            DependencyContainer.applovinInitializer.setOnCmpFlowComplete(onCmpFlowComplete)
        }
        val hadAds = DependencyContainer.mediationType != null
        DependencyContainer.init(context, config, mediationInfo, unitySdkVersion)
        if (mediationInfo != null && !hadAds && DependencyContainer.mediationType != null) {
            ads.init(mediationInfo.key, DependencyContainer.internalUserId ?: config.internalUserId)
        }
    }
}
