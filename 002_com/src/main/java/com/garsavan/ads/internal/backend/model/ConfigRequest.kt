/*
 * Holds the serializable config request for a user, device and ad section, and renders it as
 * indented multi-line text.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
    val ads: Ads
) {
    /**
     * Shows only store, timezone and locale from deviceInfo, and at most one ad network block.
     */
    override fun toString(): String {
        // Applovin is checked first, so when both are set only applovin appears; with neither, the
        // placeholder is used.
        val applovinInfo = if (ads.applovin != null) {
            """
            |    applovin: {
            |      adFormat: ${ads.applovin.adFormat}
            |      countryCode: ${ads.applovin.countryCode}
            |      platform: ${ads.applovin.platform}
            |      requestId: ${ads.applovin.requestId}
            |    }
            """.trimIndent()
        } else if(ads.levelplay != null) {
            """
            |    levelplay: {
            |      adFormat: ${ads.levelplay.adFormat}
            |      countryCode: ${ads.levelplay.countryCode}
            |      platform: ${ads.levelplay.platform}
            |      requestId: ${ads.levelplay.requestId}
            |    }
            """.trimIndent()
        }
        else {
            // margin is stripped by the outer trimMargin below
            "|    (none)"
        }

        // The ad block is inserted under the ads label before the outer trimMargin runs.
        return """
        |ConfigRequest:
        |  userId: $userId
        |  deviceInfo:
        |    store: ${deviceInfo.store}
        |    timezone: ${deviceInfo.timezone}
        |    locale: ${deviceInfo.locale}
        |  ads:
        $applovinInfo
        """.trimMargin()
    }
}
