package com.garsavan.ads

/** The host's listener of an interstitial or rewarded load. */
interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
}

/** The host's listener of an interstitial or rewarded show. */
interface GarsavanAdsShowCallback {
    fun onAdDisplayed(ad: GarsavanAd)
    fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onUserRewarded(ad: GarsavanAd)
    fun onAdHidden(ad: GarsavanAd)
}

/** The host's listener of a banner or MREC view. */
interface GarsavanAdsAdViewCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdRevenuePaid(ad: GarsavanAd)
}

/** The host's listener of a consent (CMP) flow: called when it ends, with null, or with the error's message. */
interface GarsavanAdsShowCmpCallback {
    fun onComplete(errorMessage: String?)
}
