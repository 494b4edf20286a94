package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullscreenStandIn;

/** Stand-in for LevelPlay's interstitial ad; its behaviour is described in LevelPlayFullscreenStandIn. */
public class LevelPlayInterstitialAd extends LevelPlayFullscreenStandIn {
    private LevelPlayInterstitialAdListener listener;

    public LevelPlayInterstitialAd(String adUnitId) { this(adUnitId, new Config.Builder().build()); }

    public LevelPlayInterstitialAd(String adUnitId, Config config) { super(adUnitId, config.bidFloor); }

    public void setListener(LevelPlayInterstitialAdListener listener) { this.listener = listener; }

    @Override protected void loaded(LevelPlayAdInfo info) { listener.onAdLoaded(info); }
    @Override protected void loadFailed(LevelPlayAdError error) { listener.onAdLoadFailed(error); }
    @Override protected void displayed(LevelPlayAdInfo info) { listener.onAdDisplayed(info); }
    @Override protected void displayFailed(LevelPlayAdError error, LevelPlayAdInfo info) { listener.onAdDisplayFailed(error, info); }
    @Override protected void clicked(LevelPlayAdInfo info) { listener.onAdClicked(info); }
    /**
     * No override forwards onAdInfoChanged, so the listener never receives it.
     */
    @Override protected void closed(LevelPlayAdInfo info) { listener.onAdClosed(info); }

    public static class Config {
        private final Double bidFloor;

        private Config(Double bidFloor) { this.bidFloor = bidFloor; }

        public static class Builder {
            private Double bidFloor;

            public Builder setBidFloor(double bidFloor) { this.bidFloor = bidFloor; return this; }
            public Config build() { return new Config(bidFloor); }
        }
    }
}
