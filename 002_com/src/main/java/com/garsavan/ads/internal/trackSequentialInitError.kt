package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.InitOutcome

/**
 * Reports a mediation initialization error via the caller-supplied sequential-call callback,
 * passing the ad format name, the error message, the current init outcome, the holdout flag
 * and the mediator name.
 *
 * No-op when the caller didn't supply a callback.
 */
internal suspend fun GarsavanAdsImpl.trackSequentialInitError(
    trackSequentialCall: (suspend (
        adFormat: String,
        errorMessage: String,
        initOutcome: InitOutcome?,
        isHoldout: Boolean,
        mediatorName: String,
    ) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    errorMsg: String,
    isHoldout: Boolean,
) {
    // With a null callback the safe call skips its arguments too, so the init outcome is never
    // read.
    trackSequentialCall?.invoke(
        adFormatType.name,
        errorMsg,
        configRepository.initOutcome,
        isHoldout,
        mediatorName,
    )
}
