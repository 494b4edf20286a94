package com.garsavan.internal.backend.model

/** The mediation flags of the init answer for the mediation in use, and MAX's bid-floor key. */
internal data class MediationSettings(
    val autoRetryHighCpmEnabled: Boolean,
    val backToBackHighCpmEnabled: Boolean,
    val overrideBidFloorKey: String? = null,
)
