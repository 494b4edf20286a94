/*
 * The context goes unused here, unlike the SDK, whose adaptive banner height follows the device
 * and need not be 50 or 90 dp.
 */
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

/** Stand-in for the MAX ad formats; an adaptive banner is 90 dp high from 728 dp of width, else 50 dp. */
public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);

    private final String label;
    private final int width;
    private final int height;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }

    public AppLovinSdkUtils.Size getSize() { return new AppLovinSdkUtils.Size(width, height); }

    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        if (this != BANNER) return new AppLovinSdkUtils.Size(width, height);
        return new AppLovinSdkUtils.Size(widthDp, widthDp >= 728 ? 90 : 50);
    }

    @Override public String toString() { return label; }
}
