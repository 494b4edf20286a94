/*
 * Serializable request pairing a user id with its device details.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigInitRequest(
    val userId: String,
    val deviceInfo: ConfigDeviceInfo,
)
