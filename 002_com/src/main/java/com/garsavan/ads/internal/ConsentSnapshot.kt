package com.garsavan.ads.internal

/**
 * Snapshot of consent signals captured at event time.
 *
 *  - hasUserConsent — whether the user has granted consent
 *  - doNotSell      — CCPA do-not-sell flag
 */
internal data class ConsentSnapshot(
	val hasUserConsent: Boolean = false,
	val doNotSell: Boolean = false,
)
