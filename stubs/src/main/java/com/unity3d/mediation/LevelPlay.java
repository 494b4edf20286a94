package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LevelPlay mediation SDK's entry point (an ad service, not rebuilt): init completes
 * on the main thread (it fails for a blank app key), and the impression listeners hear of every
 * impression the stand-in's ads make.
 */
public final class LevelPlay {
    private static final List<LevelPlayImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();

    private LevelPlay() {}

    public static void init(Context context, String appKey, String userId, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.trim().isEmpty()) {
                listener.onInitFailed(new LevelPlayAdError(508, "Init failed: no app key"));
                return;
            }
            Log.i("LevelPlay", "initialized for app key " + appKey + ", user " + userId);
            listener.onInitSuccess();
        });
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) { impressionListeners.add(listener); }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) { impressionListeners.remove(listener); }

    /** Tells the impression listeners of an impression of one of the stand-in's ads. */
    public static void reportImpression(LevelPlayImpressionData data) {
        for (LevelPlayImpressionDataListener listener : impressionListeners) listener.onImpressionSuccess(data);
    }
}
