package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the AppLovin MAX SDK's privacy settings: consent and do-not-sell are kept in the app's
 * shared preferences; the TCF and Google additional-consent statuses are read from the IAB keys a CMP
 * writes to the default shared preferences (null when the key is absent).
 */
public final class AppLovinPrivacySettings {
    private static final String PREFS = "applovin_privacy";

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent, Context context) { prefs(context).edit().putBoolean("consent", consent).apply(); }
    public static boolean hasUserConsent(Context context) { return prefs(context).getBoolean("consent", false); }
    public static boolean isUserConsentSet(Context context) { return prefs(context).contains("consent"); }
    public static void setDoNotSell(boolean doNotSell, Context context) { prefs(context).edit().putBoolean("do_not_sell", doNotSell).apply(); }
    public static boolean isDoNotSell(Context context) { return prefs(context).getBoolean("do_not_sell", false); }

    public static Boolean getTcfVendorConsentStatus(int vendorId) { return bit("IABTCF_VendorConsents", vendorId); }
    public static Boolean getPurposeConsentStatus(int purposeId) { return bit("IABTCF_PurposeConsents", purposeId); }
    public static Boolean getSpecialFeatureOptInStatus(int featureId) { return bit("IABTCF_SpecialFeaturesOptIns", featureId); }

    /** The additional-consent string is "version~id.id.id"; an id listed there has consented. */
    public static Boolean getAdditionalConsentStatus(int atpId) {
        String value = iab("IABTCF_AddtlConsent");
        if (value == null) return null;
        String[] parts = value.split("~");
        if (parts.length < 2) return false;
        for (String id : parts[1].split("\\.")) if (id.equals(String.valueOf(atpId))) return true;
        return false;
    }

    /** A consent bit string: the character at position id (counting from 1) is '1' when consented. */
    private static Boolean bit(String key, int id) {
        String value = iab(key);
        if (value == null) return null;
        return id >= 1 && id <= value.length() && value.charAt(id - 1) == '1';
    }

    private static String iab(String key) {
        Context context = AppLovinSdk.appContext;
        if (context == null) return null;
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(key, null);
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
