package com.unity3d.mediation;

import android.content.Context;

/** Stand-in for the LevelPlay banner sizes; an adaptive banner is 90 dp high from 728 dp of width, else 50 dp. */
public class LevelPlayAdSize {
    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize(50);
    public static final LevelPlayAdSize MEDIUM_RECTANGLE = new LevelPlayAdSize(250);

    private final int height;

    private LevelPlayAdSize(int height) {
        this.height = height;
    }

    public static LevelPlayAdSize createAdaptiveAdSize(Context context, int width) {
        return width > 0 ? new LevelPlayAdSize(width >= 728 ? 90 : 50) : null;
    }

    public int getHeight() { return height; }
}
