package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

/**
 * Stand-in for LevelPlay's banner view (an ad service, not rebuilt). A load fills it on the main
 * thread (a no-fill when the ad unit id contains "nofill"), then reports it displayed; while
 * auto-refresh runs (the default) it loads a new fill every 30 seconds. A click on the view reports a
 * click on the current fill. Pausing and resuming the refresh is logged (tag "LevelPlayBannerAdView").
 */
public class LevelPlayBannerAdView extends FrameLayout {
    private static final long REFRESH_MILLIS = 30_000;

    private final String adUnitId;
    private final Config config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::fill;
    private LevelPlayBannerAdViewListener listener;
    private boolean autoRefresh = true;
    private LevelPlayAdInfo current;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.config = config;
        setMinimumHeight((int) (config.adSize.getHeight() * context.getResources().getDisplayMetrics().density));
        setOnClickListener(v -> { if (current != null && listener != null) listener.onAdClicked(current); });
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) { this.listener = listener; }

    public void loadAd() { main.post(this::fill); }

    public void pauseAutoRefresh() {
        autoRefresh = false;
        main.removeCallbacks(refresh);
        Log.i("LevelPlayBannerAdView", adUnitId + ": auto-refresh paused");
    }

    public void resumeAutoRefresh() {
        autoRefresh = true;
        main.removeCallbacks(refresh);
        if (current != null) main.postDelayed(refresh, REFRESH_MILLIS);
        Log.i("LevelPlayBannerAdView", adUnitId + ": auto-refresh resumed");
    }

    public void destroy() {
        autoRefresh = false;
        main.removeCallbacks(refresh);
        current = null;
    }

    private void fill() {
        main.removeCallbacks(refresh);
        if (listener == null) return;
        if (adUnitId.contains("nofill")) {
            listener.onAdLoadFailed(new LevelPlayAdError(LevelPlayAdError.NO_FILL, "No Fill"));
        } else {
            current = LevelPlayAdInfo.fill(adUnitId, 0, config.placementName);
            listener.onAdLoaded(current);
            listener.onAdDisplayed(current);
        }
        if (autoRefresh) main.postDelayed(refresh, REFRESH_MILLIS);
    }

    public static class Config {
        private final LevelPlayAdSize adSize;
        private final String placementName;

        private Config(Builder builder) {
            adSize = builder.adSize;
            placementName = builder.placementName;
        }

        public static class Builder {
            private LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;
            private String placementName;

            public Builder setAdSize(LevelPlayAdSize adSize) { this.adSize = adSize; return this; }
            public Builder setPlacementName(String placementName) { this.placementName = placementName; return this; }
            public Config build() { return new Config(this); }
        }
    }
}
