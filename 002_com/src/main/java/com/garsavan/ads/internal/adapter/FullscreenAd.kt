package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** One interstitial or rewarded ad unit of the mediation in use: it loads at a bid floor and shows. */
internal interface FullscreenAd : GarsavanAdInternal {
    var bidFloor: Double
    var overrideBidFloor: Double?
    val isFallback: Boolean
    var consentSnapshot: ConsentSnapshot
    val networkPlacement: String?
    val revenuePrecision: String?
    val waterfallInfo: GarsavanAdWaterfallInfo?
    val isReady: Boolean
    val loadErrorMsg: String?
    val showErrorMsg: String?

    /** Bumped each time a loaded ad is lost (its expired fill could not be reloaded). */
    val invalidationCount: StateFlow<Int>

    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)

    /** Loads a fill and tells whether one came. */
    suspend fun loadAd(adLoadId: String, requestId: String): Boolean

    fun showAd(activity: Activity, placement: String?, customData: String?): SharedFlow<ShowEvent>
    fun destroy()
    fun setExtraParameter(key: String, value: String?)
    fun setLocalExtraParameter(key: String, value: Any?)
}

/** What a show reports, each with the ad as the mediation SDK described it then. */
internal sealed class ShowEvent {
    abstract val adInternal: GarsavanAdInternal

    data class Success(override val adInternal: GarsavanAdInternal) : ShowEvent()
    data class Failed(override val adInternal: GarsavanAdInternal, val error: GarsavanAdError) : ShowEvent()
    data class Clicked(override val adInternal: GarsavanAdInternal) : ShowEvent()
    data class Hidden(override val adInternal: GarsavanAdInternal) : ShowEvent()
    data class Revenue(override val adInternal: GarsavanAdInternal) : ShowEvent()
    data class Reward(override val adInternal: GarsavanAdInternal) : ShowEvent()
}

/** The served ad as it stood when its show began (null when nothing was shown), and the show's events. */
internal data class ShowSession(val servedAdSnapshot: ServedAdSnapshot?, val events: Flow<ShowEvent>)

/** What the revenue event of a show needs from the ad it served. */
internal data class ServedAdSnapshot(val consent: ConsentSnapshot, val overrideBidFloor: Double?, val isFallback: Boolean)

internal fun FullscreenAd.toServedAdSnapshot() = ServedAdSnapshot(consentSnapshot, overrideBidFloor, isFallback)

/** The outcome of a load as the host hears it. */
internal sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
}
