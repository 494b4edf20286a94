package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;

/**
 * What the stand-ins for MAX's interstitial and rewarded ads share (an ad service, not rebuilt). A
 * load fills the ad on the main thread, as MaxAd describes, or fails with a no-fill when the ad unit
 * id contains "nofill". A show, on the main thread, reports displayed, the creative id, the revenue,
 * a click (the stand-in's viewer taps each ad once), the reward of a rewarded ad, then hidden.
 * Extra parameters and shows are logged under the ad's class name.
 */
abstract class FullscreenStandIn {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler main = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private volatile MaxAd loaded;

    FullscreenStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { reviewListener = listener; }
    public void setExpirationListener(MaxAdExpirationListener listener) {}
    public boolean isReady() { return loaded != null; }
    public void destroy() {}

    public void setExtraParameter(String key, String value) { log("extra parameter " + key + "=" + value); }
    public void setLocalExtraParameter(String key, Object value) { log("local extra parameter " + key + "=" + value); }

    public void loadAd() {
        main.post(() -> {
            if (adUnitId.contains("nofill")) {
                listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
                return;
            }
            loaded = MaxAd.fill(adUnitId, format);
            listener.onAdLoaded(loaded);
        });
    }

    public void showAd(String placement, String customData, Activity activity) {
        MaxAd fill = loaded;
        if (fill == null) {
            main.post(() -> listener.onAdDisplayFailed(MaxAd.fill(adUnitId, format), new MaxError(-23, "Ad not ready")));
            return;
        }
        loaded = null;
        MaxAd ad = fill.atPlacement(placement);
        log("show at " + placement + " with custom data " + customData);
        main.post(() -> listener.onAdDisplayed(ad));
        main.post(() -> { if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad); });
        main.post(() -> { if (revenueListener != null) revenueListener.onAdRevenuePaid(ad); });
        main.post(() -> listener.onAdClicked(ad));
        main.post(() -> reward(ad));
        main.post(() -> listener.onAdHidden(ad));
    }

    /** A rewarded ad rewards its viewer here. */
    void reward(MaxAd ad) {}

    private void log(String message) { Log.i(getClass().getSimpleName(), adUnitId + ": " + message); }
}
