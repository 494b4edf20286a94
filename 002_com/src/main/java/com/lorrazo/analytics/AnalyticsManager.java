/*
 * Records analytics events for the native layer through two sinks: Firebase Analytics, and JSON
 * files written per event. The constructor gathers Crashlytics, a hashed Android id, Firebase
 * Analytics with consent, the package version and the default SharedPreferences, then calls
 * Initialize. Initialize detects the first open, settles the cypher id, restores a cached App Set
 * ID, pushes Firebase default parameters and sends the open events. It then starts a batch job and
 * a background App Set ID fetch. The cypher id, App Set array, fetch flag and preferences are
 * static, so the static getters work without an instance, and the fetch thread and event code read
 * the same array.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrazo.config.NativeConfig;
import com.lorrazo.utility.HashManager;
import com.lorrazo.utility.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class AnalyticsManager {

    /**
     * Passed as the wait argument to AppSetIdFetcher.fetch; 30_000 ms is 30 seconds.
     */
    private static final long APP_SET_ID_WAIT_MS = 30_000;
    /**
     * Preferences key written by the background fetch and read back by loadCachedAppSetId on the
     * next launch.
     */
    private static final String APP_SET_ID_CACHE_KEY = "cpg_app_set_id_cache";

    private final String TAG = "CANative";
    /**
     * Placeholders of the form %name% are filled by SendEventInternal with String.replace, so
     * every occurrence is replaced; the event name becomes both the top-level key and the
     * event_name field. Here the "device_id" field receives the cypher id and "vendor_id" the
     * hashed Android id.
     */
    private final String Template ="{\n" +
            "\"%event_name%\":[\n" +
            "{\n" +
            "\"hash\":\"%hash%\",\n" +
            "\"game_id\":\"%game_id%\",\n" +
            "\"event_name\":\"%event_name%\",\n" +
            "\"event_id\":\"%event_id%\",\n" +
            "\"timestamp\":%timestamp%,\n" +
            "\"date\":\"%date%\",\n" +
            "\"app_version\":\"%app_version%\",\n" +
            "\"app_build_number\":\"%app_build_number%\",\n" +
            "\"device_id\":\"%cypher_id%\",\n" +
            "\"vendor_id\":\"%device_id%\",\n" +
            "\"install_id\":\"native\",\n" +
            "\"session_id\":\"native\",\n" +
            "\"user_id\":\"native\",\n" +
            "\"is_editor\": 0,\n" +
            "\"platform\": \"Android\",\n" +
            "\"parameters\":[{\n            \"key\": \"is_first_session\",\n            \"int_value\": %is_first_session%\n        }]\n" +
            "}\n" +
            "]\n" +
            "}";

    /**
     * Used when version is 2. app_set_id and app_set_scope are unquoted because jsonStringOrNull
     * supplies either quotes or a bare null. %device_id% appears twice, and both occurrences get
     * the hashed Android id.
     */
    private final String TemplateV2 = "{\n" +
            "\"%event_name%\":[\n" +
            "{\n" +
            "\"hash\":\"%hash%\",\n" +
            "\"event_name\":\"%event_name%\",\n" +
            "\"event_id\":\"%event_id%\",\n" +
            "\"event_time\":%timestamp%,\n" +
            "\"event_date\":\"%date%\",\n" +
            "\"app_version\":\"%app_version%\",\n" +
            "\"cypher_id\":\"%cypher_id%\",\n" +
            "\"session_id\":\"native\",\n" +
            "\"user_id\":\"native\",\n" +
            "\"platform\": \"Android\",\n" +
            "\"parameters\":{\n            " +
            "\"is_first_session\": %is_first_session%,\n            " +
            "\"app_build_number\": \"%app_build_number%\",\n            " +
            "\"vendor_id\":\"%device_id%\",\n            " +
            "\"app_set_id\":%app_set_id%,\n            " +
            "\"app_set_scope\":%app_set_scope%,\n            " +
            "\"device_id\":\"%device_id%\",\n            " +
            "\"game_id\":\"%game_id%\"\n" +
            "        }\n}\n]\n" +
            "}";

    /**
     * Static so getCypherId and setCypherId work without an instance; null until prepareCypherId
     * or setCypherId assigns it.
     */
    private static String m_cypherId;
    /**
     * Two elements {id, scope}; scope is null when restored from a cache entry with an empty
     * scope. The array is only ever replaced whole, and readers copy the reference into a local
     * snapshot so id and scope come from one array.
     */
    private static volatile String[] s_appSet;
    /**
     * Set to true only in the fetch thread's finally block and never reset.
     */
    private static volatile boolean s_appSetFetchEnded;

    private final Context m_activityContext;
    private final Context m_appContext;

    private String m_androidId;
    private String m_androidIdMD5;
    private String m_appVersion;
    private int m_appBuildNumber;
    /**
     * Static and reassigned by every constructor; setCypherId persists only once it is non-null.
     */
    private static SharedPreferences s_sharedPreferences;

    private FirebaseAnalytics m_firebaseAnalytics;
    private FirebaseCrashlytics m_firebaseCrashlytics;

    /**
     * True only on the run that creates the first-open key; it selects the cypher id generation
     * branch and writes is_first_session as 1 in every event from this instance.
     */
    private boolean m_isFirstSession;

    /**
     * Each step has its own try, so a failure leaves that field null or zero and the later steps
     * still run. Order matters: Crashlytics must exist before the device id is set as a custom
     * key, and the hashed id and preferences must exist before Initialize uses them.
     */
    public AnalyticsManager(Context activityContext, Context appContext) {
        m_activityContext = activityContext;
        m_appContext = appContext;

        // Get Crashlytics instance
        try {
            m_firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            Log.d(TAG, "AnalyticsManager: Got crashlytics instance.");
        } catch (Exception e) {
            Log.e(TAG, "AnalyticsManager: Failed to get crashlytics instance. " + e.getMessage());
        }

        // Get device id
        try {
            m_androidId = Utility.getAndroidId(appContext);
            // This MD5 of the Android id is the value used for device_id and vendor_id in events
            // and Firebase parameters.
            m_androidIdMD5 = Utility.MD5(m_androidId);
            if (m_firebaseCrashlytics != null) {
                m_firebaseCrashlytics.setCustomKey("device_id", m_androidIdMD5);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "AnalyticsManager: " + e.getMessage());
            LogCrashlyticsException(e);
        }

        // Init FirebaseAnalytics
        try {
            m_firebaseAnalytics = FirebaseAnalytics.getInstance(m_appContext);
            m_firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            HashMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new HashMap<>();
            consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            m_firebaseAnalytics.setConsent(consentMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "AnalyticsManager: " + e.getMessage());
            LogCrashlyticsException(e);
        }

        // Get app version and build number
        try {
            PackageInfo pInfo = m_appContext.getPackageManager().getPackageInfo(m_appContext.getPackageName(), 0);
            m_appVersion = pInfo.versionName;
            // If the lookup fails, m_appVersion stays null and the build number 0. A null version
            // makes String.replace throw in SendEventInternal; SendEvent catches it after the
            // Firebase event was logged.
            m_appBuildNumber = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "AnalyticsManager: " + e.getMessage());
            LogCrashlyticsException(e);
        }

        // Get SharedPreferences
        try {
            s_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_appContext);
            if (s_sharedPreferences == null) {
                throw new Exception("SharedPreferences is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "AnalyticsManager: " + e.getMessage());
            LogCrashlyticsException(e);
        }

        // Initialize
        try {
            // Runs last because it needs the preferences, the hashed id and Firebase to be
            // prepared.
            Initialize();
        } catch (Exception e) {
            Log.e(TAG, "AnalyticsManager: init ex. " + e.getMessage());
            LogCrashlyticsException(e);
        }
    }

    /**
     * "CA" followed by a 36-character random UUID string, 38 characters in all.
     */
    private static String generateCypherId() {
        return "CA" + UUID.randomUUID().toString();
    }

    /**
     * Throws until prepareCypherId or setCypherId has run; prepareFirebaseAnalyticsDefaultParams
     * calls this, so it must follow prepareCypherId.
     */
    public static String getCypherId() {
        if (m_cypherId == null) {
            throw new IllegalStateException("Cypher ID is not initialized. Call prepareCypherId() first.");
        }
        return m_cypherId;
    }

    /**
     * Replaces the id in memory and persists it under the key prepareCypherId reads, so later
     * non-first launches reuse it. Firebase default parameters and the Crashlytics key are not
     * updated here.
     */
    public static void setCypherId(String cypherId) {
        if (cypherId == null) {
            throw new IllegalArgumentException("Cypher ID cannot be null.");
        }
        m_cypherId = cypherId;
        if (s_sharedPreferences != null) {
            SharedPreferences.Editor editor = s_sharedPreferences.edit();
            editor.putString("native_cypher_id", m_cypherId);
            editor.apply();
        }
    }

    /**
     * Returns {appSetId, appSetScope, fetchEnded}. {@code fetchEnded} is {@code "0"} while the
     * background fetch is still running and {@code "1"} once it has finished (id/scope may still
     * be empty if no App Set ID was obtained). Missing id or scope is returned as an empty string.
     */
    public static String[] getAppSetId() {
        // The flag is read before the array. The fetch thread writes s_appSet before it sets the
        // flag, so a "1" here guarantees the snapshot already holds the final value.
        String fetchEnded = s_appSetFetchEnded ? "1" : "0";
        String[] snapshot = s_appSet;
        // Null when no valid cache entry was loaded and the fetch has not published a result.
        if (snapshot == null) {
            return new String[]{"", "", fetchEnded};
        }
        return new String[]{
                snapshot[0],
                snapshot[1] != null ? snapshot[1] : "",
                fetchEnded
        };
    }

    private void Initialize() {

        // Reset first so that any failure path below reports a non-first session.
        m_isFirstSession = false;
        try {
            if(s_sharedPreferences == null) {
                Log.d(TAG, "Initialize: shared preferences is null");
                LogCrashlyticsException(new Exception("shared preferences is null"));
            } else {
                // A missing key marks the first open; the key is written at once with apply so
                // later launches take the other branch.
                if (!s_sharedPreferences.contains("cypher_native_first_open")) {
                    Log.d(TAG, "Initialize: First open detected. Shared preferences does not contain cypher_native_first_open key.");
                    SharedPreferences.Editor editor = s_sharedPreferences.edit();
                    editor.putString("cypher_native_first_open", "1");
                    editor.apply();
                    // Must be set before prepareCypherId, which branches on it.
                    m_isFirstSession = true;
                    // Cypher id first, because the default parameters call getCypherId; the cached
                    // App Set ID is loaded before them so the parameters include it.
                    prepareCypherId();
                    loadCachedAppSetId();
                    prepareFirebaseAnalyticsDefaultParams();
                    // The first-open event is sent only in this branch, with the version 2
                    // template and an immediate post.
                    SendEvent("cypher_first_open", true, 2);
                } else {
                    Log.d(TAG, "Initialize: Not first open. Shared preferences contains cypher_native_first_open key.");
                    prepareCypherId();
                    loadCachedAppSetId();
                    prepareFirebaseAnalyticsDefaultParams();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Initialize: " + e.getMessage());
            LogCrashlyticsException(e);
        }

        // Sent on every launch, even when preferences were missing or the block above threw.
        SendEvent("cypher_app_open", true, 2);
        // Runs the batch job on its own thread so the constructor does not block.
        BatchNow();
        // Started last, so the events above carry only the cached App Set ID or null.
        fetchAppSetIdInBackground();
    }

    /**
     * Restores the in-memory App Set ID from the SharedPreferences cache so events fired before
     * the background fetch completes can carry it. The cache entry is stored as
     * "deviceMD5|scope|id" and is ignored when it belongs to a different device id.
     */
    private void loadCachedAppSetId() {
        try {
            // Without the hashed id the cache entry cannot be matched to this device.
            if (s_sharedPreferences == null || m_androidIdMD5 == null) return;
            String cached = s_sharedPreferences.getString(APP_SET_ID_CACHE_KEY, "");
            // Limit -1 keeps trailing empty strings: "H||X" gives three parts with an empty scope,
            // while the default "" gives one part and is rejected below.
            String[] parts = cached.split("\\|", -1);
            if (parts.length != 3 || !m_androidIdMD5.equals(parts[0]) || parts[2].isEmpty()) {
                return;
            }
            // An empty scope is stored as null so events show a bare JSON null rather than "".
            s_appSet = new String[]{parts[2], parts[1].isEmpty() ? null : parts[1]};
        } catch (Exception e) {
            Log.w(TAG, "loadCachedAppSetId: " + e.getMessage());
        }
    }

    /**
     * Spawns a background thread that fetches the App Set ID and, when it differs from what's
     * currently published, caches it and re-pushes the Firebase default params. Swallows all
     * errors and always marks the fetch as ended.
     */
    private void fetchAppSetIdInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result means nothing was obtained; the return still passes through
                    // finally.
                    String[] result = AppSetIdFetcher.fetch(m_appContext, APP_SET_ID_WAIT_MS);
                    if (result == null) return;
                    String[] existing = s_appSet;
                    // Changed when nothing was published yet or either the id or the scope differs
                    // from the current array.
                    boolean changed = existing == null
                            || !result[0].equals(existing[0])
                            || !result[1].equals(existing[1]);
                    // Published even when unchanged; only the cache write and parameter push
                    // depend on a change.
                    s_appSet = result;
                    if (!changed) return;
                    if (s_sharedPreferences != null && m_androidIdMD5 != null) {
                        // Written in the "hash|scope|id" order that loadCachedAppSetId parses.
                        s_sharedPreferences.edit().putString(
                                APP_SET_ID_CACHE_KEY,
                                m_androidIdMD5 + "|" + result[1] + "|" + result[0]
                        ).apply();
                    }
                    // Re-pushed from this background thread so later Firebase events carry the new
                    // id and scope.
                    prepareFirebaseAnalyticsDefaultParams();
                } catch (Throwable t) {
                    Log.w(TAG, "fetchAppSetIdInBackground: App Set ID unavailable: " + t);
                } finally {
                    // In finally, so the flag is set on every exit: null result, unchanged value,
                    // success or any Throwable.
                    s_appSetFetchEnded = true;
                }
            }
        }).start();
    }

    /**
     * Produces a JSON literal: null becomes the bare word null, and any other value is wrapped in
     * quotes with no escaping, so abc becomes "abc".
     */
    private static String jsonStringOrNull(String value) {
        if (value == null) return "null";
        return "\"" + value + "\"";
    }

    /**
     * Sets the parameters Firebase attaches to later logged events; it is called from Initialize
     * and again when the App Set ID changes. getCypherId throwing is caught below.
     */
    private void prepareFirebaseAnalyticsDefaultParams() {
        if (m_firebaseAnalytics != null) {
            try {
                Bundle defaultParams = new Bundle();

                defaultParams.putString("vendor_id", m_androidIdMD5);

                String[] snapshot = s_appSet;
                if (snapshot != null) {
                    defaultParams.putString("app_set_id", snapshot[0]);
                    defaultParams.putString("app_set_scope", snapshot[1]);
                }

                defaultParams.putString("device_id", m_androidIdMD5);
                defaultParams.putString("cypher_id", getCypherId());

                m_firebaseAnalytics.setDefaultEventParameters(defaultParams);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Initialize: " + e.getMessage());
                LogCrashlyticsException(e);
            }
        } else {
            // A missing Firebase instance is reported to Crashlytics instead of failing.
            LogCrashlyticsException(new Exception("Native CypherAnalytics is null."));
        }
    }

    /**
     * Expects s_sharedPreferences to be non-null, which Initialize checks before calling. A first
     * session generates a new id; otherwise the stored id is reused, and when none is stored the
     * hashed Android id takes its place.
     */
    private void prepareCypherId() {
        Log.d(TAG, "prepareCypherId: isFirstSession: " + m_isFirstSession);
        if (m_isFirstSession) {
            m_cypherId = generateCypherId();
            Log.d(TAG, "prepareCypherId: Generated new cypher id: " + m_cypherId);
            if (m_firebaseCrashlytics != null) {
                m_firebaseCrashlytics.setCustomKey("cypher_id", m_cypherId);
            }
            SharedPreferences.Editor editor = s_sharedPreferences.edit();
            editor.putString("native_cypher_id", m_cypherId);
            editor.apply();
        } else {
            m_cypherId = s_sharedPreferences.getString("native_cypher_id", null);
            if (m_cypherId == null) {
                // The fallback is persisted, so the next launch finds it and takes the "existing"
                // branch.
                m_cypherId = m_androidIdMD5;
                Log.d(TAG, "prepareCypherId: Migraged device id as cypher id: " + m_cypherId);
                if (m_firebaseCrashlytics != null) {
                    m_firebaseCrashlytics.setCustomKey("cypher_id", m_cypherId);
                }
                SharedPreferences.Editor editor = s_sharedPreferences.edit();
                editor.putString("native_cypher_id", m_cypherId);
                editor.apply();
            } else {
                Log.d(TAG, "prepareCypherId: Using existing cypher id: " + m_cypherId);
            }
        }
    }

    private void BatchNow() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The true argument is passed to the job as given.
                new BatchAndSendJob(m_appContext, true).run();
            }
        });
        thread.start();
    }

    private void LogCrashlyticsException(Throwable ex) {
            // Delegates to AnalyticsUtility.logEx whether or not m_firebaseCrashlytics was
            // obtained.
            AnalyticsUtility.logEx(ex);
    }

    private void SendFirebaseEvent(String eventName) {
        if (m_firebaseAnalytics == null) {
            Log.e(TAG, "SendFirebaseEvent: firebase analytics is null. Event name: " + eventName);
            return;
        }
        // A null bundle means only the default parameters set earlier accompany the event.
        m_firebaseAnalytics.logEvent(eventName, null);
        Log.d(TAG, "SendFirebaseEvent: " + eventName);
    }

    public static String GetRemoteUrl() {
        return NativeConfig.getAnalyticsRemoteUrl();
    }

    /**
     * Version 2 uses {@code TemplateV2}; any other value uses {@code Template}.
     */
    private void SendEvent(String eventName, boolean immediate, int version) {
        Log.d(TAG, "SendEvent: " + eventName + ", sendImmediate: " + immediate);
        try {
            SendEventInternal(eventName, immediate, version);
        } catch (Exception e) {
            Log.e(TAG, "SendEvent: " + e.getMessage());
            LogCrashlyticsException(e);
        }
    }

    /**
     * Firebase logging runs first and ignores the disabled check; the file record below is skipped
     * when analytics are disabled.
     */
    private void SendEventInternal(String eventName, boolean sendImmediate, int version) {
        try {
            SendFirebaseEvent(eventName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "SendEvent: Failed to send firebase event. Event name: " + eventName + ". Error: " + e.getMessage());
            LogCrashlyticsException(e);
        }

        // Cypher Analytics Part.
        {
            // If analytics disabled, don't send event, don't write event to file
            if(NativeConfig.isAnalyticsDisabled(m_appContext)) {
                Log.d(TAG, "SendEvent: CypherAnalytics disabled, not recording event: " + eventName);
                return;
            }

            String gameId = Utility.getBundleId();
            String deviceId = m_androidIdMD5;
            // Built from the hashed id and the name, such as "ab12_cypher_app_open", so repeated
            // events of one name share it and only the timestamp tells them apart.
            String eventId = deviceId + "_" + eventName;
            long timestamp = System.currentTimeMillis();
            Date date = Calendar.getInstance().getTime();
            // Formatted in UTC, so an event at 00:30 local time in UTC+2 carries the previous
            // day's date (22:30 UTC).
            DateFormat dfUTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateString = dfUTC.format(date);
            String templateString = version == 2 ? TemplateV2 : Template;
            // The hash placeholder is left for last because it depends on the fingerprint built
            // below.
            String filledString = templateString
                    .replace("%game_id%", gameId)
                    .replace("%event_name%", eventName);

            // One snapshot, so the id and scope come from the same array even if the fetch thread
            // replaces it meanwhile.
            String[] snapshot = s_appSet;
            String appSetIdJson = jsonStringOrNull(snapshot == null ? null : snapshot[0]);
            String appSetScopeJson = jsonStringOrNull(snapshot == null ? null : snapshot[1]);
            filledString = filledString
                    .replace("%app_set_id%", appSetIdJson)
                    .replace("%app_set_scope%", appSetScopeJson)
                    .replace("%device_id%", deviceId)
                    .replace("%cypher_id%", m_cypherId)
                    .replace("%event_id%", eventId)
                    .replace("%timestamp%", String.valueOf(timestamp))
                    .replace("%date%", dateString)
                    .replace("%app_version%", m_appVersion)
                    .replace("%app_build_number%", String.valueOf(m_appBuildNumber))
                    .replace("%is_first_session%", m_isFirstSession ? "1" : "0")
            ;

            // Event fingerprint that is hashed into the event's "hash" field
            String eventFingerprint = String.format(Locale.ENGLISH, "{ " +
                            "\"session_id\": \"%s\", " +
                            "\"device_id\": \"%s\", " +
                            "\"event_name\": \"%s\", " +
                            "\"event_id\": \"%s\", " +
                            "\"timestamp\": %d }",
                    "native",
                    m_cypherId,
                    eventName,
                    eventId,
                    timestamp
            );
            Log.d(TAG, "SendEvent: eventFingerprint: ||" + eventFingerprint + "||");

            // The event id is the second argument, and the returned string fills the hash field.
            String hashedJsonString = HashManager.createHash(eventFingerprint, eventId);
            String eventString = filledString
                    .replace("%hash%", hashedJsonString)
            ;

            Log.d(TAG, "SendEvent: " + eventString);

            // Name from event name and milliseconds, for example
            // cypher_analytics_cypher_app_open_123456789.txt.
            String fileName = "cypher_analytics_" + eventName + "_" + timestamp + ".txt";
            // The version is passed through so the directory can depend on it; a null directory
            // drops the file record after reporting.
            String eventsDirString = FileUtility.getEventsDir(m_appContext, version);
            if(eventsDirString == null) {
                AnalyticsUtility.logEx(new Exception("Failed to get events dir. " + eventName));
                return;
            }
            File eventsFolder = new File(eventsDirString);
            // The mkdirs result is ignored; a real failure shows up when the file is created or
            // opened below.
            eventsFolder.mkdirs();
            String fullPathString = eventsDirString + "/" + fileName;
            File eventFile = new File(fullPathString);
            try {
                // createNewFile returns false for an existing file without throwing, so the open
                // below still runs and truncates it.
                eventFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "SendEvent: Failed to send event because file couldn't be created. Event name: " + eventName + ". Error: " + e.getMessage());
                LogCrashlyticsException(e);
                return;
            }

            BufferedWriter writer;
            try {
                FileOutputStream fos = new FileOutputStream(fullPathString);
                writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8), 4096);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "SendEvent: Failed to send event because file couldn't be created. Event name: " + eventName + ". Error: " + e.getMessage());
                LogCrashlyticsException(e);
                return;
            }

            try {
                writer.write(eventString);
                // Flushed and closed before the immediate send so the posted file is complete.
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "SendEvent: Failed to send event because file couldn't be written. Event name: " + eventName + ". Error: " + e.getMessage());
                LogCrashlyticsException(e);
                // The file is closed here too, so a failed write does not leave it open.
                try {
                    writer.close();
                } catch (Exception closeError) {
                    // Already reported above.
                }
                return;
            }

            // Reached only after a successful write; when false the file simply stays in the
            // events directory.
            if (sendImmediate) {
                SendEventImmediate(fullPathString);
            }

            Log.d(TAG, "SendEvent: Event saved to file. Event name: " + eventName + ". File path: " + fullPathString);
        }
    }

    /**
     * Each call starts its own thread, so posting never blocks event recording.
     */
    private void SendEventImmediate(final String filePath) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsUtility.logD("SendEventImmediate: Sending event: " + filePath);
                PostResult postResult = AnalyticsUtility.postEvent(m_appContext, filePath);
                // The file is deleted only when the result type is OKorNOK; any other type leaves
                // it on disk and logs the error.
                if(postResult.Type == PostResult.ResultType.OKorNOK) {
                    FileUtility.deleteFile(filePath);
                } else {
                    AnalyticsUtility.logD("SendEventImmediate: Failed to send event. Error: " + postResult.getError());
                }
            }
        });

        thread.start();
    }

}
