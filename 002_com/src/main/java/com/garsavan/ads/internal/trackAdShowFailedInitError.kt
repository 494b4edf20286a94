package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.InitOutcome

/**
 * Reports a mediation initialization error via the caller-supplied show-failed callback.
 * Counterpart of [trackSequentialInitError] without the mediator name.
 *
 * No-op when the caller didn't supply a callback.
 */
internal suspend fun GarsavanAdsImpl.trackAdShowFailedInitError(
    trackAdShowFailed: (suspend (
        adFormat: String,
        errorMessage: String,
        initOutcome: InitOutcome?,
        isHoldout: Boolean,
    ) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    errorMsg: String,
    isHoldout: Boolean,
) {
    // A null callback skips evaluation of every argument, including the init outcome lookup.
    trackAdShowFailed?.invoke(
        adFormatType.name,
        errorMsg,
        configRepository.initOutcome,
        isHoldout,
    )
}
