package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

/** A banner or MREC view of the mediation in use; the host adds it to its layout. */
abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    abstract fun load()
    abstract fun destroy()
    abstract fun setListener(callback: GarsavanAdsAdViewCallback)
    abstract fun setCustomData(customData: String?)
    abstract fun setPlacement(placement: String?)
    abstract fun setExtraParameterForKey(key: String, value: String?)
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    internal abstract fun setAdaptiveWidthOverride(adaptiveWidthDp: Int?)
}
