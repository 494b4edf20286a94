/*
 * The SDK's common values, kept in the SharedPreferences "NXToyCommonPreference" once init has
 * given a context (before that, getPreference() is null and the values are empty). The device IDs
 * uuid and uuid2 are made on first read and kept.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class NXToyCommonPreferenceController {
    private static final String PREFERENCE_NAME = "NXToyCommonPreference";
    private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();

    private Context context;
    private SharedPreferences preference;

    private NXToyCommonPreferenceController() {
    }

    public static NXToyCommonPreferenceController getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        preference = this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreference() {
        return preference;
    }

    /** The platform's name; its version is getOe(). */
    public String getOs() {
        return "Android";
    }

    public String getOe() {
        return Build.VERSION.RELEASE;
    }

    public String getUuid() {
        return getOrCreateId("uuid");
    }

    public String getUuid2() {
        return getOrCreateId("uuid2");
    }

    public String getAppVersionCode() {
        if (context == null) return "";
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The service's title, shown atop its screens: the application's label, or "" before init. */
    public String getServiceTitle() {
        return context == null ? "" : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The advertising ID stored by whoever fetched it, or "". */
    public String getAdvertisingId() {
        return preference == null ? "" : preference.getString("advertisingId", "");
    }

    /** The locale the user chose, or else the device's, such as "ko_KR". */
    public String getLocale() {
        String deviceLocale = Locale.getDefault().toString();
        return preference == null ? deviceLocale : preference.getString("locale", deviceLocale);
    }

    /**
     * The event builder's do-not-show-today dates, by placement slug (the UTC day, yyyyMMdd), kept
     * as the text of a JSON object: "{}" drops them all.
     */
    public void setEventBuilderDoNotShowToday(String json) {
        if (preference != null) preference.edit().putString("eventBuilderDoNotShowToday", json).apply();
    }

    /** The event builder's do-not-show-today dates by placement slug; none before init or when unreadable. */
    public Map<String, String> getEventBuilderDoNotShowToday() {
        Map<String, String> dates = new HashMap<>();
        if (preference == null) return dates;
        try {
            JSONObject json = new JSONObject(preference.getString("eventBuilderDoNotShowToday", "{}"));
            for (Iterator<String> slugs = json.keys(); slugs.hasNext(); ) {
                String slug = slugs.next();
                dates.put(slug, json.getString(slug));
            }
        } catch (JSONException e) {
            dates.clear();
        }
        return dates;
    }

    /** The day (yyyyMMdd) the show-today page of the group service was asked not to show again, or "" to show it. */
    public void setNotShowDateForShowToday(int groupServiceCode, String date) {
        if (preference != null) preference.edit().putString("notShowDateForShowToday_" + groupServiceCode, date).apply();
    }

    private synchronized String getOrCreateId(String key) {
        if (preference == null) return "";
        String id = preference.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preference.edit().putString(key, id).apply();
        }
        return id;
    }
}
