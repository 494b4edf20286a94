package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for MAX's banner and MREC view (an ad service, not rebuilt). A load fills it on the main
 * thread (a no-fill when the ad unit id contains "nofill"), then reports it displayed, its creative
 * id and its revenue; while auto-refresh is on (the default) it loads a new fill every 30 seconds.
 * A click on the view reports a click on the current fill. Extra parameters, custom data and the
 * refresh switch are logged (tag "MaxAdView").
 */
public class MaxAdView extends FrameLayout {
    private static final long REFRESH_MILLIS = 30_000;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::fill;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private String placement;
    private boolean autoRefresh = true;
    private MaxAd current;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
        setMinimumHeight((int) (format.getAdaptiveSize(320, context).getHeight() * context.getResources().getDisplayMetrics().density));
        // Any tap on the view counts as a click here; the SDK reports clicks on the creative
        // itself.
        setOnClickListener(v -> { if (current != null && listener != null) listener.onAdClicked(current); });
    }

    /**
     * The configuration is ignored here, so the adaptive type and width do not size the banner as
     * in the SDK.
     */
    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        this(adUnitId, format, currentApplication());
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { reviewListener = listener; }
    public void setPlacement(String placement) { this.placement = placement; }
    public void setCustomData(String customData) { log("custom data " + customData); }
    public void setExtraParameter(String key, String value) { log("extra parameter " + key + "=" + value); }
    public void setLocalExtraParameter(String key, Object value) { log("local extra parameter " + key + "=" + value); }

    public void loadAd() { main.post(this::fill); }

    public void startAutoRefresh() {
        autoRefresh = true;
        log("auto-refresh started");
        main.removeCallbacks(refresh);
        if (current != null) main.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        log("auto-refresh stopped");
        main.removeCallbacks(refresh);
    }

    public void destroy() {
        autoRefresh = false;
        main.removeCallbacks(refresh);
        current = null;
    }

    private void fill() {
        main.removeCallbacks(refresh);
        // No listener means no fill and no further refresh here; the SDK loads with or without a
        // listener.
        if (listener == null) return;
        if (adUnitId.contains("nofill")) {
            listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
        } else {
            current = MaxAd.fill(adUnitId, format).atPlacement(placement);
            listener.onAdLoaded(current);
            listener.onAdDisplayed(current);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(current.getCreativeId(), current);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(current);
        }
        if (autoRefresh) main.postDelayed(refresh, REFRESH_MILLIS);
    }

    private void log(String message) { Log.i("MaxAdView", adUnitId + ": " + message); }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to show the ad view in", e);
        }
    }
}
