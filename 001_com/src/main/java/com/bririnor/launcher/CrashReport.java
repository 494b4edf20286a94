/*
 * Finds the newest abnormal exit of the app's main process that has not been reported yet, builds
 * one JSON report about it and POSTs it to the server. sendLastCrash starts a worker thread that
 * calls send. send filters the system's exit history against a timestamp watermark stored in
 * SharedPreferences, then fills the report from the info helpers, a size-capped trace, the tail of
 * logcat and the tail of the shim log. The watermark moves forward only when there is nothing to
 * report or the server answers 2xx, 400 or 413, so any other outcome is retried on a later launch.
 */
package com.bririnor.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Sends the previous run's abnormal exit, as recorded by
// ApplicationExitInfo (API 30 and up), to the server. Everything here is
// best-effort and runs off the main thread.
final class CrashReport {

    private static final String TAG = "bririnor_crash";
    private static final String PREFS = "bririnor_crash";
    /**
     * Stores a timestamp in milliseconds; exits stamped at or before it are skipped.
     */
    private static final String PREF_REPORTED_UNTIL = "reported_until";

    /**
     * Byte caps: 3 << 20 is 3,145,728 for the trace, 700 << 10 is 716,800 for logcat, and 256 <<
     * 10 is 262,144 for the shim log.
     */
    private static final int MAX_TRACE = 3 << 20;
    private static final int MAX_LOGCAT = 700 << 10;
    private static final int MAX_SHIM_LOG = 256 << 10;

    private CrashReport() {}

    /**
     * Returns at once; the work runs on a named background thread, and the toast appears only when
     * send returns true, which means a 2xx answer. Nothing thrown by send reaches the caller; it
     * is only logged.
     */
    static void sendLastCrash(Activity activity, String baseUrl, String userId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        final Context app = activity.getApplicationContext();
        new Thread(() -> {
            try {
                if (send(app, baseUrl, userId)) {
                    // The toast is posted back to the activity's UI thread because it cannot be
                    // shown from the worker thread.
                    activity.runOnUiThread(() -> Toast.makeText(app,
                            "Idlestory closed unexpectedly last time. A report was sent to help fix it.",
                            Toast.LENGTH_LONG).show());
                }
            } catch (Throwable t) {
                Log.w(TAG, "crash report failed", t);
            }
        }, "bririnor-crash-report").start();
    }

    /**
     * Throws on a missing package, on a JSON error or on a network failure. The watermark is then
     * left unchanged, so the same exits are tried again next time.
     */
    private static boolean send(Context c, String baseUrl, String userId) throws Exception {
        var am = c.getSystemService(ActivityManager.class);
        // A null package name selects the caller's own package, and pid 0 means any pid; at most
        // 16 records are returned.
        var exits = am.getHistoricalProcessExitReasons(null, 0, 16);
        if (exits == null || exits.isEmpty()) return false;

        var prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The default of 0 on first use lets every listed exit count as new.
        long until = prefs.getLong(PREF_REPORTED_UNTIL, 0);

        // Historical exits come newest first. Only our own process, only
        // exits not reported yet, only reasons worth a report.
        List<ApplicationExitInfo> found = new ArrayList<>();
        // Starts from the stored value so the watermark can never move backwards.
        long newestSeen = until;
        for (var e : exits) {
            // This runs before the filters, so exits of other processes and non-reportable exits
            // also move the watermark.
            newestSeen = Math.max(newestSeen, e.getTimestamp());
            if (e.getTimestamp() <= until) continue;
            // Only the process named exactly like the package counts, which is the app's main
            // process.
            if (!c.getPackageName().equals(e.getProcessName())) continue;
            if (!reportable(e)) continue;
            found.add(e);
        }
        if (found.isEmpty()) {
            // Nothing reportable since the last report: mark these exits
            // as seen so they are skipped next time.
            prefs.edit().putLong(PREF_REPORTED_UNTIL, newestSeen).apply();
            return false;
        }
        // The list keeps the newest-first order, so index 0 is the newest reportable exit.
        ApplicationExitInfo latest = found.get(0);

        Log.i(TAG, "last run ended: " + reasonName(latest.getReason())
                + " status " + latest.getStatus()
                + " pid " + latest.getPid()
                + " (" + latest.getDescription() + ")");

        JSONObject report = new JSONObject();
        report.put("user", userId != null ? userId : "");
        report.put("app", appInfo(c));
        report.put("device", deviceInfo(am));
        report.put("exit", exitInfo(latest));

        // A null stream gives null and an empty one gives zero bytes; either way the trace fields
        // are left out.
        byte[] trace = read(latest.getTraceInputStream(), MAX_TRACE);
        if (trace != null && trace.length > 0) {
            if (latest.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                // Native crash traces are binary tombstones, sent as Base64.
                report.put("traceKind", "tombstone");
                report.put("trace", Base64.encodeToString(trace, Base64.NO_WRAP));
            } else {
                report.put("traceKind", "text");
                report.put("trace", new String(trace, StandardCharsets.UTF_8));
            }
        }

        // Whatever logcat still holds for the dead pid, plus the shim's log.
        report.put("logcat", logcatOf(latest.getPid()));
        // The exit timestamp lets shimLog mark a log file that may belong to an earlier run.
        report.put("shimLog", shimLog(c, latest.getTimestamp()));

        var earlier = new JSONArray();
        // Index 0 is already the main report, so this lists at most the next 10 exits. Any beyond
        // that are not sent, but the watermark still covers them.
        for (int i = 1; i < found.size() && i <= 10; i++) {
            var e = found.get(i);
            var o = new JSONObject();
            o.put("reason", reasonName(e.getReason()));
            o.put("timestamp", e.getTimestamp());
            o.put("description", String.valueOf(e.getDescription()));
            earlier.put(o);
        }
        report.put("earlier", earlier);

        int code = post(baseUrl + "/api/launcher/android/crash",
                report.toString().getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "crash report: HTTP " + code);
        // 400 and 413 also count as handled, so the same report is not
        // sent again.
        if ((code >= 200 && code < 300) || code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            prefs.edit().putLong(PREF_REPORTED_UNTIL, newestSeen).apply();
        }
        return code >= 200 && code < 300;
    }

    // EXIT_SELF counts only with a nonzero status; the other listed
    // reasons always count.
    private static boolean reportable(ApplicationExitInfo e) {
        // Returns false for every reason not listed, for example USER_REQUESTED or
        // PACKAGE_UPDATED.
        switch (e.getReason()) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return e.getStatus() != 0;
            case ApplicationExitInfo.REASON_SIGNALED:
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
            case ApplicationExitInfo.REASON_FREEZER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Used in log lines and in the JSON; an unknown code such as 99 becomes "UNKNOWN_99" rather
     * than failing.
     */
    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:                       return "ANR";
            case ApplicationExitInfo.REASON_CRASH:                     return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:              return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:           return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:  return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:                 return "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER:                   return "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:    return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:                     return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:      return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:           return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:         return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:                  return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED:            return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:              return "USER_STOPPED";
            default:                                                   return "UNKNOWN_" + reason;
        }
    }

    private static JSONObject appInfo(Context c) throws Exception {
        JSONObject o = new JSONObject();
        // Throws if the package cannot be found, and that aborts the whole report.
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        o.put("versionName", pi.versionName);
        o.put("versionCode", pi.getLongVersionCode());
        // Reads from a different preferences file, "bririnor_update", and sends an empty string
        // if self_sha256 was never stored there.
        o.put("apkSha256", c.getSharedPreferences("bririnor_update", Context.MODE_PRIVATE)
                .getString("self_sha256", ""));
        return o;
    }

    private static JSONObject deviceInfo(ActivityManager am) throws Exception {
        JSONObject o = new JSONObject();
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("model", Build.MODEL);
        o.put("release", Build.VERSION.RELEASE);
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("pageSize", Os.sysconf(OsConstants._SC_PAGESIZE));
        var mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes, so shifting by 20 gives MiB; for example, 8,589,934,592 bytes
        // gives 8192.
        o.put("ramMb", mi.totalMem >> 20);
        o.put("abis", String.join(",", Build.SUPPORTED_ABIS));
        return o;
    }

    private static JSONObject exitInfo(ApplicationExitInfo e) throws Exception {
        JSONObject o = new JSONObject();
        o.put("reason", reasonName(e.getReason()));
        o.put("status", e.getStatus());
        // String.valueOf turns a null description into the text "null" instead of leaving the
        // field out.
        o.put("description", String.valueOf(e.getDescription()));
        o.put("timestamp", e.getTimestamp());
        o.put("pid", e.getPid());
        o.put("importance", e.getImportance());
        o.put("pssKb", e.getPss());
        o.put("rssKb", e.getRss());
        return o;
    }

    private static String logcatOf(int pid) {
        Process p = null;
        try {
            // With -d, logcat dumps its buffers and exits, and --pid keeps only the dead process's
            // lines. Because stderr is merged into stdout, any logcat error text ends up in the
            // report as well.
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-b", "main,system,crash", "--pid=" + pid)
                    .redirectErrorStream(true)
                    .start();
            return new String(readTail(p.getInputStream(), MAX_LOGCAT), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "(logcat could not be read: " + t + ")";
        } finally {
            // Destroying the process in finally ends it even when reading failed part way.
            if (p != null) p.destroy();
        }
    }

    private static String shimLog(Context c, long exitMs) {
        var f = new File(c.getFilesDir(), "bririnor_shim.log");
        if (!f.isFile()) return "(no shim log: the shim never started on this install)";

        // A log last written well before the exit may belong to an
        // earlier run; say so in front of it.
        String staleness = f.lastModified() + 60_000 < exitMs
                ? "(written " + ((exitMs - f.lastModified()) / 1000) + " s before the exit: maybe an earlier run)\n"
                : "";

        try (var raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // Example: a 300,000-byte file starts at 37,856, so only the last 262,144 bytes are
            // read.
            long start = Math.max(0, len - MAX_SHIM_LOG);
            // len - start is never more than MAX_SHIM_LOG, so the cast to int cannot overflow.
            byte[] buf = new byte[(int) (len - start)];
            raf.seek(start);
            raf.readFully(buf);
            return staleness + new String(buf, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "(shim log unreadable: " + ex + ")";
        }
    }

    // Reads the stream up to the point where the next chunk would go past
    // max bytes, then closes it.
    private static byte[] read(InputStream in, int max) throws IOException {
        // A null stream is passed through as null so that the caller can skip the trace.
        if (in == null) return null;
        try (in) {
            var out = new ByteArrayOutputStream();
            var buf = new byte[64 << 10];
            int n;
            while ((n = in.read(buf)) > 0) {
                // A chunk that would go past max is dropped as a whole, so the result can be up to
                // one chunk short of max. The rest of the stream is not drained before close.
                if (out.size() + n > max) break;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    // Keeps only the last max bytes of the stream, using a ring buffer.
    private static byte[] readTail(InputStream in, int max) throws IOException {
        try (in) {
            // The ring is always max bytes, even when the stream is much shorter.
            var ring = new byte[max];
            var buf = new byte[64 << 10];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Byte number k of the stream lands at k % max, so newer bytes overwrite the
                // oldest ones.
                for (int i = 0; i < n; i++) ring[(int) ((total + i) % max)] = buf[i];
                total += n;
            }
            // If the ring never wrapped, the bytes are already in order from index 0.
            if (total <= max) return Arrays.copyOf(ring, (int) total);
            byte[] out = new byte[max];
            // Example: with max 10 and total 13, start is 3. ring[3..9] holds stream bytes 3..9
            // and ring[0..2] holds bytes 10..12, and the two copies join them oldest first.
            int start = (int) (total % max);
            System.arraycopy(ring, start, out, 0, max - start);
            System.arraycopy(ring, 0, out, max - start, start);
            return out;
        }
    }

    /**
     * Returns the HTTP status; connect or read timeouts (15 s and 30 s) and other I/O errors are
     * thrown to send.
     */
    private static int post(String url, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body length is known in advance, so it is sent as a fixed Content-Length instead
            // of being buffered or chunked.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            // getResponseCode gives 4xx and 5xx codes back as values, which lets send decide on
            // 400 and 413 itself.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
