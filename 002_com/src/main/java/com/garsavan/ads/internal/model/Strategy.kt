/*
 * Turns a fetched strategy response into per-format ad configurations tied to a request id.
 * fromResponse passes each format's units and settings through buildAdTypeConfig, which drops
 * units with blank ids and fills missing settings with defaults. configFor then returns the stored
 * config for a format type.
 */
package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.AdFormatSettings
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.util.GarsavanLogger

internal data class Strategy(
    val requestId: String,
    private val interstitial: AdTypeConfig,
    private val rewarded: AdTypeConfig,
    private val banner: AdTypeConfig,
    private val mrec: AdTypeConfig,
    private val appOpen: AdTypeConfig,
) {
    fun configFor(adFormatType: GarsavanAdFormatType): AdTypeConfig = when (adFormatType) {
        GarsavanAdFormatType.INTER -> interstitial
        GarsavanAdFormatType.REWARD -> rewarded
        GarsavanAdFormatType.BANNER -> banner
        GarsavanAdFormatType.MREC -> mrec
    }

    companion object {
        /**
         * A null adUnits or settings block still yields a config for every format, with no units
         * or default settings.
         */
        fun fromResponse(requestId: String, response: FetchStrategyResponse): Strategy {
            val units = response.adUnits
            val settings = response.settings
            return Strategy(
                requestId = requestId,
                interstitial = buildAdTypeConfig(units?.interstitial, settings?.interstitial),
                rewarded = buildAdTypeConfig(units?.rewarded, settings?.rewarded),
                banner = buildAdTypeConfig(units?.banner, settings?.banner),
                mrec = buildAdTypeConfig(units?.mrec, settings?.mrec),
                appOpen = buildAdTypeConfig(units?.appOpen, settings?.appOpen),
            )
        }

        private fun buildAdTypeConfig(adUnits: List<AdUnit>?, settings: AdFormatSettings?): AdTypeConfig {
            val all = adUnits ?: emptyList()
            // Units with blank ids are dropped and counted, so 5 units with 2 blank ids keep 3 and
            // log a warning for 2.
            val usable = all.filter { it.hasUsableAdUnitId }
            val ignored = all.size - usable.size
            if (ignored > 0) {
                GarsavanLogger.warn(
                    "Strategy",
                    "Ignoring $ignored strategy ad unit(s) with blank adUnitId",
                )
            }
            // Missing settings fall back to a 20 second cooldown, a zero low-CPM show percentage
            // and swapRvInter false.
            return AdTypeConfig(
                adUnits = usable,
                cooldownSeconds = settings?.cooldownSeconds ?: 20,
                lowCpmShowPercentage = settings?.lowCpmShowPercentage ?: 0f,
                swapRvInter = settings?.swapRvInter ?: false,
            )
        }
    }
}
