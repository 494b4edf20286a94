package com.unity3d.mediation;

/** Stand-in for the LevelPlay init listener. */
public interface LevelPlayInitListener {
    void onInitSuccess();
    void onInitFailed(LevelPlayAdError error);
}
