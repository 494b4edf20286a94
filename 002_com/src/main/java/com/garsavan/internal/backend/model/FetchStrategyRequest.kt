/*
 * Holds a user id, a request id and ConfigDeviceInfo, encoded by the plugin-generated serializer.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class FetchStrategyRequest(
    val userId: String,
    val requestId: String,
    val deviceInfo: ConfigDeviceInfo
)
