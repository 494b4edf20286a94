package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * garsavanUnitySdk and countryCode may be null; platform defaults to "android".
 */
@Serializable
data class ConfigDeviceInfo(
    val timezone: String,
    val locale: String,
    val garsavanNativeSdk: String,
    val garsavanUnitySdk: String? = null,
    val countryCode: String? = null,
    val platform: String = "android",
)
