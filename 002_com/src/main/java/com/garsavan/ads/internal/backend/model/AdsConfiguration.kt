/*
 * Serializable ads configuration whose two sections default to null, so input that lacks either
 * one still decodes.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfiguration(
    val featureFlags: FeatureFlags? = null,
    val adFormats: AdFormats? = null,
) {
    /**
     * trimMargin removes everything up to each pipe, which leaves an indented block where absent
     * sections print as null.
     */
    override fun toString(): String =
        """
        |  {
        |    featureFlags: ${featureFlags?.toString() ?: "null"},
        |    adFormats: ${adFormats?.toString() ?: "null"}
        |  }
        """.trimMargin()
}
