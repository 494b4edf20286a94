package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

/** Stand-in for MAX's interstitial ad; its behaviour is described in FullscreenStandIn. */
public class MaxInterstitialAd extends FullscreenStandIn {
    public MaxInterstitialAd(String adUnitId, Context context) { super(adUnitId, MaxAdFormat.INTERSTITIAL); }

    public void setListener(MaxAdListener listener) { this.listener = listener; }
}
