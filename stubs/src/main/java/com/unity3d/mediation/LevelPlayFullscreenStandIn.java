package com.unity3d.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.mediation.impression.LevelPlayImpressionData;

/**
 * What the stand-ins for LevelPlay's interstitial and rewarded ads share (an ad service, not
 * rebuilt). A load fills the ad on the main thread, as LevelPlayAdInfo describes, or fails with a
 * no-fill when the ad unit id contains "nofill". A show, on the main thread, reports displayed, the
 * impression (to LevelPlay's impression listeners), a click (the stand-in's viewer taps each ad
 * once), the reward of a rewarded ad, then closed.
 */
public abstract class LevelPlayFullscreenStandIn {
    private final String adUnitId;
    private final double bidFloor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile LevelPlayAdInfo loaded;

    protected LevelPlayFullscreenStandIn(String adUnitId, Double bidFloor) {
        this.adUnitId = adUnitId;
        this.bidFloor = bidFloor == null ? 0 : bidFloor;
    }

    public boolean isAdReady() { return loaded != null; }

    public void loadAd() {
        main.post(() -> {
            if (adUnitId.contains("nofill")) {
                loadFailed(new LevelPlayAdError(LevelPlayAdError.NO_FILL, "No Fill"));
                return;
            }
            loaded = LevelPlayAdInfo.fill(adUnitId, bidFloor, null);
            loaded(loaded);
        });
    }

    public void showAd(Activity activity, String placementName) {
        LevelPlayAdInfo fill = loaded;
        if (fill == null) {
            main.post(() -> displayFailed(new LevelPlayAdError(509, "Show failed: no ad loaded"), LevelPlayAdInfo.fill(adUnitId, bidFloor, placementName)));
            return;
        }
        loaded = null;
        LevelPlayAdInfo info = fill.atPlacement(placementName);
        main.post(() -> displayed(info));
        main.post(() -> LevelPlay.reportImpression(new LevelPlayImpressionData(info)));
        main.post(() -> clicked(info));
        main.post(() -> rewarded(info));
        main.post(() -> closed(info));
    }

    protected abstract void loaded(LevelPlayAdInfo info);
    protected abstract void loadFailed(LevelPlayAdError error);
    protected abstract void displayed(LevelPlayAdInfo info);
    protected abstract void displayFailed(LevelPlayAdError error, LevelPlayAdInfo info);
    protected abstract void clicked(LevelPlayAdInfo info);
    protected void rewarded(LevelPlayAdInfo info) {}
    protected abstract void closed(LevelPlayAdInfo info);
}
