/*
 * Groups one optional AdFormatConfig per ad format for kotlinx serialization, so any format
 * missing from the input stays null.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdFormats(
    val interstitial: AdFormatConfig? = null,
    val rewarded: AdFormatConfig? = null,
    val banner: AdFormatConfig? = null,
    @SerialName("app_open")
    val appOpen: AdFormatConfig? = null,
    val mrec: AdFormatConfig? = null
) {
    /**
     * An absent format prints as the text null, while a present one embeds AdFormatConfig's own
     * indented block.
     */
    override fun toString(): String = """
        |    {
        |      interstitial: ${interstitial?.toString() ?: "null"},
        |      rewarded: ${rewarded?.toString() ?: "null"},
        |      banner: ${banner?.toString() ?: "null"},
        |      appOpen: ${appOpen?.toString() ?: "null"},
        |      mrec: ${mrec?.toString() ?: "null"}
        |    }
        """.trimMargin()
}
