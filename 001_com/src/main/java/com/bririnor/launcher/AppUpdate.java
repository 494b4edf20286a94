/*
 * Finds out from a website whether a different APK build is published, offers it in a dialog,
 * downloads it into the cache with resume support, checks its SHA-256 and hands it to the platform
 * PackageInstaller. Control runs check() on a worker thread into fetchOffer(), back to the UI
 * thread for showOffer(), then startDownload() runs download() on another worker, and install()
 * and commit() pass the file to Android, whose answer comes back through the receiver set up in
 * listen(). The offer, dialog and progress views are only touched on the UI thread; the volatile
 * closed and cancelled flags and the latest downloader are how worker threads learn to stop.
 */
package com.bririnor.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Checks the website for a published APK and replaces the installed one with it.
 * Trust is the hash: the app knows the SHA-256 it expects, downloads the
 * APK from the website, hashes it, compares, and then lets PackageInstaller do
 * the signature checks.
 */
final class AppUpdate {
    private static final String TAG = "bririnor_update";
    /**
     * Preferences file that caches the installed APK's hash together with the key describing which
     * file it belongs to.
     */
    private static final String PREFS = "bririnor_update";
    private static final String PREF_SELF_KEY = "self_key";
    private static final String PREF_SELF_SHA = "self_sha256";
    /** Broadcast that carries the install session's result. */
    private static final String ACTION_INSTALLED = "com.bririnor.launcher.UPDATE_INSTALLED";
    private final Activity activity;
    private final String website;
    /**
     * The offer being acted on; set on the UI thread once a check finds one, and read by every
     * dialog, so those dialogs assume it is non-null.
     */
    private Offer offer;
    /**
     * The single dialog on screen; every method that shows one calls dismiss() first, so a new
     * dialog always replaces the old one.
     */
    private AlertDialog dialog;
    /**
     * progressText and progressBar exist only while the progress dialog is up; dismiss() clears
     * them, which is how progress() knows to drop late updates.
     */
    private TextView progressText;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    /**
     * Set by close(); the worker
     * threads stop posting to a UI that is gone
     */
    private volatile boolean closed;
    /** Set by the Cancel button; the download stops at its next read. */
    private volatile boolean cancelled;
    /** The latest download's worker; an older one stops at its next read as if cancelled. */
    private volatile Thread downloader;
    /**
     * The verified APK last passed to install(), kept so onResume() can retry after the settings
     * page and so a successful install can delete it.
     */
    private File ready;
    /** A settings page was opened from the "Open settings" button and not returned from yet. */
    private boolean waitingForPermission;

    /**
     * website is used as a prefix: paths starting with "/" are appended to it directly, so it is
     * expected without a trailing slash.
     */
    AppUpdate(Activity activity, String website) {
        this.activity = activity;
        this.website = website;
    }

    /**
     * Runs the network check off the UI thread. Any exception is only logged, and a null result
     * (nothing new, or an answer that fails validation) shows nothing at all.
     */
    void check() {
        new Thread(() -> {
            Offer found;
            try {
                found = fetchOffer();
            } catch (Throwable e) {
                Log.w(TAG, "update check failed", e);
                return;
            }
            if (found == null) return;
            activity.runOnUiThread(() -> {
                // The answer can arrive after the screen is gone, so closed and isFinishing are
                // checked again here on the UI thread before a dialog is built.
                if (closed || activity.isFinishing()) return;
                offer = found;
                showOffer();
            });
        }, "bririnor-update-check").start();
    }

    /** Resumes an install that was interrupted by the "allow installs" settings page. */
    void onResume() {
        // Both are needed: the flag shows the user left through our "Open settings" button, and
        // ready holds the checked APK. install() tests the permission again, so if it is still off
        // the permission dialog simply reappears.
        if (waitingForPermission && ready != null) {
            waitingForPermission = false;
            install(ready);
        }
    }

    /**
     * closed stops pending UI posts and receiver handling; cancelled makes a running download
     * throw at its next chunk.
     */
    void close() {
        closed = true;
        cancelled = true;
        dismiss();
        if (receiver != null) {
            try {
                // Failures while unregistering are ignored; the field is cleared either way so the
                // receiver is never unregistered twice.
                activity.unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
            receiver = null;
        }
    }

    /**
     * sha256 is 64 lowercase hex digits, size a positive byte count, url the website plus the
     * download path; required is true only when the server names a version that differs from the
     * installed versionName.
     */
    static final class Offer {
        String name;
        String versionName;
        String sha256;
        long size;
        boolean required;
        String url;
        String installedVersion;
    }

    private Offer fetchOffer() throws Exception {
        if (!website.startsWith("https://")
                && !website.matches("http://(127\\.0\\.0\\.1|localhost)(:\\d+)?")) {
            return null;
        }
        // The app label is reduced to letters, digits, dot, underscore and hyphen, so "My Game 2!"
        // becomes "MyGame2"; a label with none of these skips the check.
        String app = String.valueOf(activity.getApplicationInfo().loadLabel(
                activity.getPackageManager())).replaceAll("[^A-Za-z0-9._-]", "");
        if (app.isEmpty()) return null;
        HttpURLConnection conn = (HttpURLConnection)
                new URL(website + "/api/launcher/android?app=" + URLEncoder.encode(app, "UTF-8")).openConnection();
        try {
            // Redirects are not followed, so a 3xx answer counts as a non-200 code and ends the
            // check.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "update check: HTTP " + code);
                return null;
            }
            String body = readAll(conn.getInputStream()).trim();
            // An empty body or the literal JSON null both mean nothing is published for this app.
            if (body.isEmpty() || body.equals("null")) {
                Log.i(TAG, "update check: no APK published");
                return null;
            }
            JSONObject json = new JSONObject(body);
            Offer offer = new Offer();
            offer.name = json.optString("name", "");
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case leaves versionName null.
            offer.versionName = json.isNull("versionName") ? null : json.optString("versionName", null);
            // Lowercased so an uppercase hash from the server still compares equal to the
            // lowercase output of sha256().
            offer.sha256 = json.optString("sha256", "").toLowerCase(Locale.ROOT);
            offer.size = json.optLong("size", 0);
            String downloadPath = json.optString("downloadPath", "");
            // The hash must be exactly 64 hex digits, the size positive, and the path a single
            // name under /downloads/ that starts with a letter or digit, so extra slashes or a
            // leading dot are rejected.
            if (!offer.sha256.matches("[0-9a-f]{64}") || offer.size <= 0
                    || !downloadPath.matches("/downloads/[A-Za-z0-9][A-Za-z0-9._-]*")) {
                Log.w(TAG, "update check: unreadable answer " + body);
                return null;
            }
            offer.url = website + downloadPath;
            // Compare against the hash of the APK that is installed now.
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            offer.installedVersion = info.versionName;
            // The comparison is on file bytes, not version names: a rebuild with the same
            // versionName but a different hash is still offered, as an optional update.
            if (offer.sha256.equals(selfSha256(info))) {
                Log.i(TAG, "update check: up to date (" + offer.name + ")");
                return null;
            }
            // A published build without a versionName is therefore always optional.
            offer.required = offer.versionName != null
                    && !offer.versionName.equals(info.versionName);
            Log.i(TAG, "update check: " + offer.name + " (" + offer.versionName
                    + ") is published, this is " + info.versionName
                    + (offer.required ? "; required" : "; optional"));
            return offer;
        } finally {
            conn.disconnect();
        }
    }

    /** SHA-256 of the APK currently installed, remembered by the file's
     *  identity so it is hashed once per launcher build rather than on every check. */
    private String selfSha256(PackageInfo info) throws Exception {
        // The cache key joins file size, last update time and path, so reinstalling or updating
        // the app changes the key and the installed APK is hashed again.
        File source = new File(activity.getApplicationInfo().sourceDir);
        String key = source.length() + ":" + info.lastUpdateTime + ":" + source.getPath();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String sha = prefs.getString(PREF_SELF_SHA, null);
        // Only a stored hash whose stored key equals the current key is reused.
        if (sha != null && key.equals(prefs.getString(PREF_SELF_KEY, null))) return sha;
        long started = System.currentTimeMillis();
        sha = sha256(source);
        // apply() writes in the background; if the write is lost, the only cost is hashing again
        // on the next check.
        prefs.edit().putString(PREF_SELF_KEY, key).putString(PREF_SELF_SHA, sha).apply();
        Log.i(TAG, "installed APK hashed in " + (System.currentTimeMillis() - started) + " ms");
        return sha;
    }

    private String appName() {
        return String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }

    private void showOffer() {
        dismiss();
        // Size is shown in whole megabytes: 52428800 bytes is 50.0 MiB and prints "50 MB".
        String size = String.format(Locale.US, "%.0f MB", offer.size / (1024.0 * 1024.0));
        String message = offer.required
                ? "Version " + offer.versionName + " is out. This app ("
                    + offer.installedVersion + ") can no longer start the game until it is updated."
                : "A new build of " + appName() + " is out"
                    + (offer.versionName != null ? " (" + offer.versionName + ")" : "") + ".";
        message += "\n\nThe download is " + size
                + ". Your downloaded game data and saved sign-in stay.";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(offer.required ? "Update required" : "Update available")
                .setMessage(message)
                .setCancelable(!offer.required)
                .setPositiveButton("Update",
                        (d, w) -> startDownload());
        if (offer.required) {
            builder.setNegativeButton("Quit", (d, w) -> activity.finishAffinity());
        } else {
            builder.setNegativeButton("Later", null);
        }
        dialog = builder.show();
    }

    /**
     * Same button layout as the offer; "Try again" calls startDownload() again, which resumes from
     * whatever part file was kept.
     */
    private void showProblem(String message) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update failed")
                .setMessage(message)
                .setCancelable(!offer.required)
                .setPositiveButton("Try again",
                        (d, w) -> startDownload());
        if (offer.required) {
            builder.setNegativeButton("Quit", (d, w) -> activity.finishAffinity());
        } else {
            builder.setNegativeButton("Later", null);
        }
        dialog = builder.show();
    }

    private void showProgress(String message) {
        dismiss();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(64, 32, 64, 0);
        progressText = new TextView(activity);
        progressText.setText(message);
        progressText.setPadding(0, 0, 0, 16);
        box.addView(progressText);
        // The bar runs from 0 to 1000 so progress() can map a fraction with a tenth of a percent
        // of resolution.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        box.addView(progressBar);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Updating " + appName())
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> {
                    // The download thread notices this flag at its next chunk and quits silently;
                    // for a required update the offer dialog returns, since the dialog itself
                    // closes on the button press.
                    cancelled = true;
                    if (offer.required) showOffer();
                })
                .show();
    }

    /**
     * Errors from dismissing are ignored; the fields are cleared regardless so the next dialog
     * starts fresh and progress() stops writing to old views.
     */
    private void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
            dialog = null;
        }
        progressText = null;
        progressBar = null;
    }

    /**
     * Runs on the UI thread
     */
    private void startDownload() {
        // The flag is reset before the worker starts, and the offer is captured so the worker
        // keeps using the one the user accepted even if the field changes later.
        cancelled = false;
        Offer current = offer;
        showProgress("Downloading " + current.name + "\u2026");
        downloader = new Thread(() -> {
            File apk;
            try {
                apk = download(current);
            } catch (Throwable e) {
                // A cancelled download ends without a message because the Cancel button already
                // changed the dialog.
                if (cancelled || downloader != Thread.currentThread()) return;
                Log.w(TAG, "update download failed", e);
                // Exception messages that start with "!" are meant for the user and are shown
                // without the marker, e.g. "!The website answered HTTP 500 for the update."
                // becomes "The website answered HTTP 500 for the update."; anything else gets the
                // generic connection text.
                String text = e instanceof IOException && e.getMessage() != null
                        && e.getMessage().startsWith("!")
                        ? e.getMessage().substring(1)
                        : "Could not download the update from " + website
                            + ". Check your connection and try again; it picks up where it stopped.";
                activity.runOnUiThread(() -> {
                    if (!closed) showProblem(text);
                });
                return;
            }
            if (cancelled || downloader != Thread.currentThread()) return;
            activity.runOnUiThread(() -> {
                if (!closed) install(apk);
            });
        }, "bririnor-update-download");
        downloader.start();
    }

    /**
     * Downloads the APK, resumes into the SAME target while possible
     * Hash check before the installer
     */
    private File download(Offer offer) throws Exception {
        // Files live in cache/updates and are named after the expected hash, so a part file can
        // only ever be resumed for the same build.
        File dir = new File(activity.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("!The phone's storage could not be written.");
        }
        File target = new File(dir, offer.sha256 + ".apk");
        File part = new File(dir, offer.sha256 + ".apk.part");
        // Whatever else is there belongs to an older build
        File[] leftovers = dir.listFiles();
        if (leftovers != null) {
            for (File file : leftovers) {
                // Only the finished file and the part file of the current hash survive.
                if (!file.equals(target) && !file.equals(part)) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        // A finished download still has to verify against the hash
        if (target.isFile() && target.length() == offer.size) {
            progress(0.99, "Checking the download\u2026");
            // A finished file that fails the hash is deleted and the download continues below from
            // the part file.
            if (offer.sha256.equals(sha256(target))) return target;
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        // Bytes already saved in the part file; one longer than the offer's size cannot be this
        // build and is restarted from zero.
        long have = part.isFile() ? part.length() : 0;
        if (have > offer.size) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            have = 0;
        }
        // When the part file already has exactly the expected size, no request is made and it goes
        // straight to hashing.
        if (have < offer.size) {
            HttpURLConnection conn = (HttpURLConnection) new URL(offer.url).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (have > 0) {
                    // Range asks only for the missing tail, and If-Range with the hash as an
                    // entity tag lets the server send 206 only when its file still matches,
                    // otherwise a full 200.
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                    conn.setRequestProperty("If-Range", "\"" + offer.sha256 + "\"");
                }
                int code = conn.getResponseCode();
                // If-Range mismatch → the whole file
                boolean resumed = code == HttpURLConnection.HTTP_PARTIAL && have > 0;
                // A full 200 answer always restarts: have goes to 0 and the part file below is
                // opened without append, so with 10 MB saved and a 200 reply, writing starts again
                // at byte 0.
                if (code == HttpURLConnection.HTTP_OK) {
                    have = 0;
                } else if (!resumed) {
                    throw new IOException(code == HttpURLConnection.HTTP_NOT_FOUND
                            ? "!The update is no longer on the website. Open "
                                + appName() + " again in a moment."
                            : "!The website answered HTTP " + code + " for the update.");
                }
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(part, resumed)) {
                    byte[] buffer = new byte[64 * 1024];
                    long done = have;
                    long lastReport = 0;
                    // read() returns -1 at the end of the stream, which ends the loop.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        // Cancel is checked once per 64 KiB chunk; this message has no "!" marker,
                        // and startDownload returns early for cancelled downloads anyway.
                        if (cancelled || downloader != Thread.currentThread()) throw new IOException("cancelled");
                        out.write(buffer, 0, read);
                        done += read;
                        // A body longer than the announced size is stopped as soon as it passes it
                        // rather than being written out in full.
                        if (done > offer.size) {
                            throw new IOException("!The website sent more than the update's size.");
                        }
                        long now = System.currentTimeMillis();
                        // Progress is posted at most every 250 ms to limit UI work; the first
                        // chunk always reports because lastReport starts at 0. At 25 of 50 MB the
                        // fraction 0.5 puts the bar at 500.
                        if (now - lastReport > 250) {
                            lastReport = now;
                            progress(done / (double) offer.size,
                                    String.format(Locale.US,
                                            "Downloading %s\u2026 %.0f of %.0f MB",
                                            offer.name, done / (1024.0 * 1024.0),
                                            offer.size / (1024.0 * 1024.0)));
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
        }
        // A stream that ended early leaves the part file in place, so the next attempt resumes
        // from where it stopped.
        if (part.length() != offer.size) {
            throw new IOException("the download stopped at "
                    + part.length() + " of " + offer.size + " bytes");
        }
        progress(0.99, "Checking the download\u2026");
        // A part file with the wrong hash is deleted so the next attempt downloads it whole
        // instead of resuming bad bytes.
        if (!offer.sha256.equals(sha256(part))) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            throw new IOException("!The download was damaged (its SHA-256 does not match)."
                    + " Try again to download it whole.");
        }
        // Only a part file whose hash matched is renamed to the final name.
        if (!part.renameTo(target)) {
            throw new IOException("!The phone's storage could not be written.");
        }
        return target;
    }

    private void progress(double fraction, String text) {
        // Posted to the UI thread; after dismiss() the views are null and the update is dropped.
        activity.runOnUiThread(() -> {
            if (progressBar == null) return;
            // The fraction is clamped to 0..1 before scaling, so 1.2 gives 1000 and -0.1 gives 0.
            int value = (int) Math.round(1000 * Math.min(1, Math.max(0, fraction)));
            progressBar.setProgress(value);
            progressText.setText(text);
        });
    }

    /**
     * Hands a verified APK to PackageInstaller, first asking for the
     * permission to install unknown apps where Android needs it.
     */
    private void install(File apk) {
        // Remembered before the permission check so onResume() can call install() again with the
        // same file.
        ready = apk;
        PackageManager pm = activity.getPackageManager();
        // From API 26 installing needs the per-app "install unknown apps" permission; older
        // versions go straight to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
            dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Allow the update")
                    .setMessage("Android needs your permission once for " + appName()
                            + " to install its updates. On the next screen, turn on "
                            + "\"Allow from this source\", then come back.")
                    .setCancelable(!offer.required)
                    .setPositiveButton("Open settings", (d, w) -> {
                        // Set before leaving for settings and cleared again if the page cannot be
                        // opened, so onResume() only retries after a real visit.
                        waitingForPermission = true;
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Throwable e) {
                            waitingForPermission = false;
                            showProblem("Android's settings page did not open. Allow"
                                    + " \"Install unknown apps\" for " + appName()
                                    + " in Settings, then try again.");
                        }
                    });
            if (offer.required) {
                builder.setNegativeButton("Quit", (d, w) -> activity.finishAffinity());
            } else {
                builder.setNegativeButton("Later", null);
            }
            dialog = builder.show();
            return;
        }
        String text = "Handing the update to Android\u2026 " + appName()
                + " closes while it installs; open it again afterwards.";
        showProgress(text);
        // commit() moves the bytes in its own time; the result arrives in broadcast
        progress(1.0, text);
        // The receiver is registered before the session is committed so the result broadcast
        // cannot arrive before anyone listens; listen() registers only once.
        listen();
        new Thread(() -> {
            try {
                // Copying the APK into the session is file work, so it runs on its own thread and
                // any failure comes back to the UI as a problem dialog.
                commit(apk);
            } catch (Throwable e) {
                Log.w(TAG, "update install failed", e);
                String reason = "Android refused the update: " + e.getMessage();
                activity.runOnUiThread(() -> {
                    if (!closed) showProblem(reason);
                });
            }
        }, "bririnor-update-install").start();
    }

    private void commit(File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // A full install session aimed at this app's own package name, sized to the APK file.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // The APK is written as the session's single "base.apk" entry, and fsync makes sure
            // the bytes are stored before commit.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            // The result intent is limited to this package, so only this app receives it.
            Intent result = new Intent(ACTION_INSTALLED).setPackage(activity.getPackageName());
            // FLAG_MUTABLE is added on API 31 and up because the installer has to fill in the
            // status extras; the session id as request code keeps separate sessions apart.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent callback = PendingIntent.getBroadcast(activity, sessionId, result, flags);
            session.commit(callback.getIntentSender());
            Log.i(TAG, "update handed to PackageInstaller, session " + sessionId);
        } catch (Throwable e) {
            // A session that was never committed would otherwise stay in the installer's data
            session.abandon();
            // The original error is rethrown so install() can show its message.
            throw e;
        } finally {
            // Closing only releases this handle; a session that was committed continues in the
            // installer.
            session.close();
        }
    }

    /**
     * Registers the receiver for the install session's result.
     */
    private void listen() {
        // One receiver per instance; close() unregisters it and clears the field.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without a status is handled as a plain failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.i(TAG, "install status " + status
                        + (message != null ? ": " + message : ""));
                // After close() the outcome is only logged.
                if (closed) return;
                switch (status) {
                    case PackageInstaller.STATUS_SUCCESS:
                        dismiss();
                        //noinspection ResultOfMethodCallIgnored
                        if (ready != null) ready.delete();
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle("Updated")
                                .setMessage("Open " + appName() + " again to play.")
                                .setPositiveButton("OK",
                                        (d, w) -> activity.finishAffinity())
                                .setCancelable(false)
                                .show();
                        break;
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // The installer wants the user's confirmation; this extra is its
                        // confirmation screen, and the final status later arrives through the same
                        // pending intent.
                        Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (prompt == null) {
                            showProblem("Android did not show its install screen. Try again.");
                            break;
                        }
                        try {
                            activity.startActivity(prompt);
                        } catch (Throwable e) {
                            showProblem("Android's install screen did not open: " + e.getMessage());
                        }
                        break;
                    case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                        // The installed app cannot be replaced in place,
                        // e.g. because it is signed differently
                        showProblem("This update cannot install over the app you have ("
                                + (message != null ? message : "status " + status)
                                + "). Uninstall " + appName()
                                + " and install it again from " + offer.url
                                + ". The game's data then downloads again.");
                        break;
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                        // The consent screen was put away. Required updates
                        // are offered again; optional ones are just not taken
                        if (offer.required) {
                            showOffer();
                        } else {
                            dismiss();
                        }
                        break;
                    case PackageInstaller.STATUS_FAILURE_STORAGE:
                        showProblem("There is not enough free space on the phone"
                                + " to install the update.");
                        break;
                    default:
                        // Any other status shows Android's own message when it gave one.
                        showProblem("Android could not install the update"
                                + (message != null ? ": " + message : "."));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALLED);
        // From API 33 the flags overload is used to pass the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Reads the file in 1 MiB chunks and returns the digest as 64 lowercase hex digits.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // & 0xff gives the byte's unsigned value, so byte -1 prints as "ff".
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        // A null stream reads as an empty string, which fetchOffer treats as nothing published.
        if (in == null) return "";
        // try (in) closes the stream when done; the bytes are decoded as UTF-8.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
