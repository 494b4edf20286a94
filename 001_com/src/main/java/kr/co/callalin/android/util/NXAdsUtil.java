package kr.co.callalin.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.core.preference.NXToyCommonPreferenceController;

/** The advertising settings kept with the advertising ID in the common preferences. */
public final class NXAdsUtil {
    private NXAdsUtil() {
    }

    /** Whether the user limited ad tracking, as stored (key "limitAdTracking") by whoever fetched the advertising ID. */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        SharedPreferences preference = NXToyCommonPreferenceController.getInstance().getPreference();
        return preference != null && preference.getBoolean("limitAdTracking", false);
    }
}
