/*
 * Serializable request body that pairs a user id with device info; neither has a default, so both
 * must be supplied.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfigurationRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
) {
    /**
     * The text includes only the store, timezone and locale of deviceInfo, indented by trimMargin.
     */
    override fun toString(): String =
        """
        |ConfigRequest:
        |  userId: $userId
        |  deviceInfo:
        |    store: ${deviceInfo.store}
        |    timezone: ${deviceInfo.timezone}
        |    locale: ${deviceInfo.locale}
        """.trimMargin()
}
