package com.unity3d.mediation.impression;

/** Stand-in for the LevelPlay impression listener. */
public interface LevelPlayImpressionDataListener {
    void onImpressionSuccess(LevelPlayImpressionData impressionData);
}
