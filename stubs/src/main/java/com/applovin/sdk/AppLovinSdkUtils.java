package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin MAX SDK's utilities: a tablet has a smallest width of 600 dp or more. */
public final class AppLovinSdkUtils {
    private AppLovinSdkUtils() {}

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) { this.width = width; this.height = height; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }
}
