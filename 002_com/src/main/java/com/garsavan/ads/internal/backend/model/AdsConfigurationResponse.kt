/*
 * Serializable response wrapper that holds one optional ads configuration and prints it nested in
 * its text form.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class AdsConfigurationResponse(
    @OptIn(ExperimentalSerializationApi::class)
    @JsonNames("adsConfiguration", "ads_configuration")
    val adsConfiguration: AdsConfiguration? = null,
) {
    override fun toString(): String =
        """
        |AdsConfigurationResponse:
        |  adsConfiguration: ${adsConfiguration?.toString() ?: "null"}
        """.trimMargin()
}
