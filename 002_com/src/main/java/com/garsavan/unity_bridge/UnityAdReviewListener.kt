package com.garsavan.unity_bridge

import com.garsavan.ads.GarsavanAd

/** The engine's listener of the ad-review creative ids of MAX ads, handed to [UnityBridge.setAdReviewCreativeIdListener]. */
interface UnityAdReviewListener {
    fun onCreativeIdGenerated(creativeId: String, ad: GarsavanAd)
}
