package com.garsavan.ads

/** Which mediation SDK serves the ads, its key and its extra settings. */
data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
    val extra: Map<String, String>,
) {
    enum class GarsavanMediationType {
        MAX, LevelPlay;

        /** The mediator's name as events and the backend give it. */
        val mediatorName: String get() = name
    }
}
