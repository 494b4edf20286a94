package com.garsavan.ads.internal

import android.os.Handler
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts the ads: the backend config first (holdout or trial, mediation settings, registered ad
 * units), then the mediation SDK with the host's key and user id. Until the mediation SDK is up,
 * loads and shows fail as not initialized.
 */
internal suspend fun initialize(maxSdk: Any?, ads: GarsavanAdsImpl, userId: String) {
    val config = ads.configRepository.init()
    val settings = config.mediationSettings
    val adUnits = config.adUnitsRegistered
    if (settings != null && adUnits != null) ads.fullscreenAdapter.configureMediationSettings(settings, adUnits)
    ads.mediationInitializer.initializeSdk(maxSdk?.toString() ?: "", userId)
        .onFailure { GarsavanLogger.error("GarsavanAds", "${ads.mediatorName} initialization failed: ${it.message}", it) }
}

/** The show-failed event of a show refused because the mediation SDK is not up (format, message, holdout, init outcome). */
internal fun adShowFailedDueToInitErrorAction(eventRepository: EventRepository): (suspend (String?, String?, Boolean, String?) -> Unit)? =
    { adType, errorMessage, isHoldout, initOutcome ->
        eventRepository.trackAdShowFailedDueToInitializationError(adType ?: "", errorMessage, initOutcome?.let(InitOutcome::valueOf), isHoldout)
    }

internal suspend fun mediationInitErrorLoad(
    analyticsAction: (suspend (String?, String?, InitOutcome?, Boolean, String?) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    errorMessage: String,
    ads: GarsavanAdsImpl,
    isHoldout: Boolean,
) = ads.trackSequentialInitError(analyticsAction, adFormatType, errorMessage, isHoldout)

internal suspend fun mediationInitErrorShow(
    listenersAction: (suspend (String?, String?, Boolean, String?) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    errorMessage: String,
    ads: GarsavanAdsImpl,
    isHoldout: Boolean,
) = ads.trackAdShowFailedInitError(
    listenersAction?.let { action -> { format, message, initOutcome, holdout -> action(format, message, holdout, initOutcome?.name) } },
    adFormatType, errorMessage, isHoldout,
)

/**
 * Hands a show's events to the host's callback on [handler] and logs them; the show ends, and its
 * collection with it, when the ad is hidden or fails to show.
 */
internal fun showEventCollector(
    handler: Handler,
    ads: GarsavanAdsImpl,
    callback: GarsavanAdsShowCallback,
    format: GarsavanAdFormatType,
    isHoldout: Boolean,
    snapshot: ServedAdSnapshot?,
): FlowCollector<ShowEvent> = FlowCollector { event ->
    val ad = event.adInternal.toGarsavanAd()
    when (event) {
        is ShowEvent.Success -> {
            ads.notifyAdConsumed(format, event.adInternal)
            handler.post { callback.onAdDisplayed(ad) }
        }
        is ShowEvent.Failed -> {
            ads.logShowFailedEvent(event.adInternal, format, isHoldout, event)
            handler.post { callback.onAdShowFailed(ad, event.error) }
        }
        is ShowEvent.Clicked -> {
            ads.logAdClickedEvent(event.adInternal, isHoldout)
            handler.post { callback.onAdClicked(ad) }
        }
        is ShowEvent.Revenue -> {
            ads.logEstimatedRevenueEvent(event, format, snapshot, isHoldout)
            GarsavanAds.deliverRevenue(handler) { callback.onAdRevenuePaid(ad) }
        }
        is ShowEvent.Reward -> handler.post { callback.onUserRewarded(ad) }
        is ShowEvent.Hidden -> {
            ads.logAdHiddenEvent(event.adInternal, isHoldout)
            handler.post { callback.onAdHidden(ad) }
        }
    }
    if (event is ShowEvent.Hidden || event is ShowEvent.Failed) currentCoroutineContext().cancel()
}
