/*
 * Serializable settings payload with two high-CPM flags and integers keyed by ad-unit string.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class InitSettingsPayload(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val adUnitsRegistered: Map<String, Int>
)
