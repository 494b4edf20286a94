package com.garsavan.ads

/** What the SDK tells about an ad: its ids, format, the network that served it, placement, creative, revenue and latency. */
interface GarsavanAdInternal {
    val requestId: String
    val adLoadId: String
    val placementTag: String?
    val adUnitId: String
    val adFormat: String
    val networkName: String?
    val creativeId: String?
    val revenue: Double?
    val latency: Long?

    companion object {
        /** The ad reported when there is none, such as a show with nothing loaded. */
        fun createEmptyGarsavanAd(): GarsavanAd = GarsavanAd("", "", null, "", "", null, null, null, null)
    }
}

/** The ad handed to the host's callbacks: a copy of what the SDK knew of it at that moment. */
data class GarsavanAd(
    override val requestId: String,
    override val adLoadId: String,
    override val placementTag: String?,
    override val adUnitId: String,
    override val adFormat: String,
    override val networkName: String?,
    override val creativeId: String?,
    override val revenue: Double?,
    override val latency: Long?,
) : GarsavanAdInternal

fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd =
    GarsavanAd(requestId, adLoadId, placementTag, adUnitId, adFormat, networkName, creativeId, revenue, latency)

/** An ad as a mediation SDK reported it, in that SDK's terms, with the bid floor the SDK was asked for. */
internal data class GarsavanAdInternalDto(
    override val requestId: String,
    override val adLoadId: String,
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    val placement: String?,
    val format: String,
    override val creativeId: String?,
    val requestLatencyMillis: Long?,
    val networkPlacement: String?,
    val revenuePrecision: String?,
    val waterfall: GarsavanAdWaterfallInfo?,
    val revenueOverride: Double?,
) : GarsavanAdInternal {
    override val placementTag: String? get() = placement
    override val adFormat: String get() = format
    override val latency: Long? get() = requestLatencyMillis
}

/** The waterfall an ad was served from. */
data class GarsavanAdWaterfallInfo(
    val name: String,
    val testName: String,
    val latencyMillis: Long,
    val networkResponses: List<GarsavanAdNetworkResponse>,
)

/** One network's answer in a waterfall. */
data class GarsavanAdNetworkResponse(
    val adLoadState: String,
    val networkName: String,
    val adapterClassName: String,
    val adapterVersion: String,
    val sdkVersion: String,
    val initializationStatus: Int,
    val isBidding: Boolean,
    val latencyMillis: Long,
    val errorCode: Int?,
    val errorMessage: String?,
)
