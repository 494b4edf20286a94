package com.garsavan.ads

/** Why a load or show failed, for which ad unit, with the mediation SDK's code where it gave one. */
data class GarsavanAdError(
    val message: String,
    val adUnitId: String?,
    val code: Int = -1,
)
