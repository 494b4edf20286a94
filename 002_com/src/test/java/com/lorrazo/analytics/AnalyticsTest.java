/*
 * Tests the native analytics queue end to end against a local AnalyticsServer that stores each
 * post it receives as a file. Events are JSON files in a dispatch folder for each version. A
 * BatchAndSendJob run merges them into batch files and posts each batch, removing what was sent
 * and keeping batches whose post failed. WorkManager runs the same work periodically, and
 * AnalyticsManager writes open events at start and posts them at once. Each test points the remote
 * URL in the app's metadata at the server, or at port 1 to make posts fail, then reads the
 * server's stored files to see what arrived.
 */
package com.lorrazo.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lorrazo.config.NativeConfig;
import com.lorrazo.unity.CypherUnityPlayerActivitySingleton;
import com.lorrazo.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import servers.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * One server and one folder of received posts serve the whole class, so stored posts pile up
     * across tests; each check filters by a unique marker.
     */
    private static AnalyticsServer server;
    private static File received;
    private Application app;
    private Bundle settings;

    @BeforeClass
    public static void startServer() throws Exception {
        received = Files.createTempDirectory("analytics").toFile();
        // Port 0 lets the server pick a free port, which setUp reads back with port().
        server = new AnalyticsServer(0, received);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The device and app as the host gives them, the settings pointing at the local server. */
    @Before
    public void setUp() {
        // Robolectric's log lines also go to standard output.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, whose MD5 is later checked as vendor_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.4.2";
        // The app's metadata bundle holds the analytics settings, and tests change it mid-run to
        // redirect or disable posting.
        settings = info.applicationInfo.metaData;
        settings.putString(NativeConfig.REMOTE_URL_KEY, "http://localhost:" + server.port() + "/events");
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 15 s of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The events named so that the server has stored, those whose text holds the marker. */
    private static List<JSONObject> received(String name, String marker) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (File f : received.listFiles()) {
            // Each stored post is a JSON object keyed by event name; files without that name give
            // null and are skipped.
            JSONArray items = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).optJSONArray(name);
            for (int i = 0; items != null && i < items.length(); i++) {
                // Matches on the event's whole JSON text, so the marker must be unique to the
                // events wanted.
                if (items.getJSONObject(i).toString().contains(marker)) out.add(items.getJSONObject(i));
            }
        }
        return out;
    }

    /** The text of the stored post that holds the marker, or null. */
    private static String stored(String marker) throws Exception {
        for (File f : received.listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Returns the first stored post whose text holds the marker.
            if (text.contains(marker)) return text;
        }
        return null;
    }

    /** A file written a while ago: no immediate post of it can still be running. */
    private static void writtenEarlier(String path) {
        // setLastModified returns false when it fails, which fails the test here.
        assertTrue(new File(path).setLastModified(System.currentTimeMillis() - 60_000));
    }

    private String writeEvent(int version, String name) throws Exception {
        // The id doubles as the marker that received() and stored() look for.
        String id = name + "_" + UUID.randomUUID();
        String path = FileUtility.getEventsDir(app, version) + "/cypher_analytics_" + id + ".txt";
        // The file holds one event under its name, in the same shape the server stores.
        FileUtility.writeFile(path, "{\"" + name + "\":[{\"event_id\":\"" + id + "\"}]}", false);
        writtenEarlier(path);
        return id;
    }

    private List<WorkInfo> work(String name) throws Exception {
        // get() blocks until WorkManager answers for that unique work name.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** A WorkManager whose test driver fires the work (the manifest's WorkManager: GarsavanSdkTest). */
    private void testWorkManager() {
        // SynchronousExecutor runs work on the calling thread, so work the driver fires has
        // finished when the driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** WorkManager fires the periodic batch-and-send work, its delay and constraints met. */
    private void runPeriodicWork() throws Exception {
        // Takes the first entry of the unique periodic work that scheduleNow enqueued.
        java.util.UUID id = work("CAPeriodicBatchAndSendWorker").get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        // Both the constraints and the initial delay must be marked met before the test driver
        // runs the periodic work.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id);
    }

    @Test
    public void analyticsManagerKeepsCypherIdAndSendsOpenEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AnalyticsManager(activity, app);
        String cypherId = AnalyticsManager.getCypherId();
        // The id is "CA" followed by 36 characters in UUID form.
        assertTrue(cypherId, cypherId.matches("CA[0-9a-f-]{36}"));
        assertEquals(cypherId, PreferenceManager.getDefaultSharedPreferences(app).getString("native_cypher_id", null));

        // Each open event is posted at once, and only so: the startup run leaves it to its post, and the next full
        // run (the periodic work) has nothing more to send.
        waitFor("events posted", () -> FileUtility.getEventFiles(app, 2).length == 0);
        testWorkManager();
        PeriodicWorkUtility.scheduleNow(app);
        runPeriodicWork();
        // After the periodic run, each open event for this id arrived exactly once.
        assertEquals(1, received("cypher_first_open", cypherId).size());
        assertEquals(1, received("cypher_app_open", cypherId).size());
        JSONObject first = received("cypher_first_open", cypherId).get(0);
        assertEquals(1, first.getJSONObject("parameters").getInt("is_first_session"));
        // vendor_id is the MD5 of the ANDROID_ID set in setUp.
        assertEquals(Utility.MD5("9774d56d682e549c"), first.getJSONObject("parameters").getString("vendor_id"));
        assertEquals(app.getPackageName(), first.getJSONObject("parameters").getString("game_id"));
        assertEquals("1.4.2", first.getString("app_version"));
        // hash is 64 lowercase hex characters.
        assertTrue(first.getString("hash").matches("[0-9a-f]{64}"));

        // The next start keeps the id and writes only an app open, not a first session.
        new AnalyticsManager(activity, app);
        assertEquals(cypherId, AnalyticsManager.getCypherId());
        waitFor("second app open posted", () -> FileUtility.getEventFiles(app, 2).length == 0);
        // Runs the full job directly, without WorkManager, with nothing left to send.
        new BatchAndSendJob(app).run();
        assertEquals(1, received("cypher_first_open", cypherId).size());
        assertEquals(2, received("cypher_app_open", cypherId).size());
        // The second start's app open is the only one with is_first_session 0.
        assertEquals(1, received("cypher_app_open", cypherId).stream().filter(
                e -> e.optJSONObject("parameters").optInt("is_first_session") == 0).count());
        assertEquals(0, FileUtility.getBatchFiles(app, 2).length);

        // A new install whose first launch finds the server down: its events stay queued and arrive once, in one
        // batch, when a later run sends it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Nothing listens on port 1, so both immediate posts fail to connect.
        settings.putString(NativeConfig.REMOTE_URL_KEY, "http://localhost:1/events");
        new AnalyticsManager(activity, app);
        String offline = AnalyticsManager.getCypherId();
        // Waits for two failed immediate posts, the first open and the app open, logged under
        // CANative.
        waitFor("failed posts", () -> ShadowLog.getLogsForTag("CANative").stream()
                .filter(l -> l.msg.startsWith("SendEventImmediate: Failed")).count() == 2);
        // The queued files are backdated so the batch job picks them up.
        for (String path : FileUtility.getEventFiles(app, 2)) writtenEarlier(path);
        settings.putString(NativeConfig.REMOTE_URL_KEY, "http://localhost:" + server.port() + "/events");
        new BatchAndSendJob(app).run();
        assertEquals(1, received("cypher_first_open", offline).size());
        assertEquals(1, received("cypher_app_open", offline).size());
        // Both events of the new install arrive in one stored post.
        assertTrue(stored(offline).contains("cypher_first_open") && stored(offline).contains("cypher_app_open"));

        AnalyticsManager.setCypherId("CAset");
        assertEquals("CAset", PreferenceManager.getDefaultSharedPreferences(app).getString("native_cypher_id", null));
        assertEquals("http://localhost:" + server.port() + "/events", AnalyticsManager.GetRemoteUrl());
        // getAppSetId returns an array of three entries.
        assertEquals(3, AnalyticsManager.getAppSetId().length);
    }

    @Test
    public void periodicWorkBatchesGzipsAndPostsEventFiles() throws Exception {
        // Two version-2 events and one version-1 event are queued.
        String a = writeEvent(2, "cypher_app_open"), b = writeEvent(2, "cypher_app_open"), old = writeEvent(1, "legacy");
        testWorkManager();
        PeriodicWorkUtility.scheduleNow(app);
        runPeriodicWork();
        // One batch per version, its events of one name merged into one list.
        JSONArray merged = new JSONObject(stored(a)).getJSONArray("cypher_app_open");
        assertEquals(2, merged.length());
        assertTrue(merged.toString().contains(b));
        assertEquals(1, received("legacy", old).size());
        // The version-1 event travels in a separate post from the version-2 ones.
        assertFalse(stored(old).contains(a));
        // After sending, no event or batch files remain for either version.
        assertEquals(0, FileUtility.getEventFiles(app, 2).length);
        assertEquals(0, FileUtility.getBatchFiles(app, 2).length);
        assertEquals(0, FileUtility.getBatchFiles(app, 1).length);
    }

    @Test
    public void failedPostKeepsBatchAndUnreadableEventStays() throws Exception {
        String id = writeEvent(2, "cypher_app_open");
        String broken = FileUtility.getEventsDir(app, 2) + "/broken.txt";
        // This event file is not valid JSON.
        FileUtility.writeFile(broken, "{not json", false);
        writtenEarlier(broken);
        // Port 1 makes this run's post fail.
        settings.putString(NativeConfig.REMOTE_URL_KEY, "http://localhost:1/events");

        new BatchAndSendJob(app).run();
        String[] batches = FileUtility.getBatchFiles(app, 2);
        // The good event was batched, and the batch is kept because its post failed.
        assertEquals(1, batches.length);
        assertTrue(new File(broken).exists());
        // The broken file stays in the events folder and is the only file left there.
        assertEquals(1, FileUtility.getEventFiles(app, 2).length);
        assertTrue(received("cypher_app_open", id).isEmpty());

        settings.putString(NativeConfig.REMOTE_URL_KEY, "http://localhost:" + server.port() + "/events");
        // With the server back, the next run sends the kept batch and deletes it.
        new BatchAndSendJob(app).run();
        assertEquals(1, received("cypher_app_open", id).size());
        assertFalse(new File(batches[0]).exists());
    }

    @Test
    public void startupRunOnlyBatchesAndUnityRunSends() throws Exception {
        String id = writeEvent(2, "cypher_app_open");
        // The startup run, with true as the second argument, moves the event into a batch but
        // posts nothing.
        new BatchAndSendJob(app, true).run();
        assertEquals(0, FileUtility.getEventFiles(app, 2).length);
        assertEquals(1, FileUtility.getBatchFiles(app, 2).length);
        assertTrue(received("cypher_app_open", id).isEmpty());

        // With the Unity activity singleton set, scheduleFromUnity starts a run that sends the
        // waiting batch.
        CypherUnityPlayerActivitySingleton.Instance = Robolectric.buildActivity(Activity.class).setup().get();
        PeriodicWorkUtility.scheduleFromUnity();
        waitFor("unity run", () -> received("cypher_app_open", id).size() == 1);
        // The singleton is cleared so later tests do not see it.
        CypherUnityPlayerActivitySingleton.Instance = null;
    }

    @Test
    public void disabledAnalyticsWritesAndSendsNothing() throws Exception {
        // The disabled flag is set in the metadata before anything runs.
        settings.putBoolean(NativeConfig.DISABLED_KEY, true);
        String id = writeEvent(2, "cypher_app_open");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AnalyticsManager(activity, app);
        new BatchAndSendJob(app).run();

        // With analytics disabled, the event file stays where it is and no batch is made.
        assertEquals(1, FileUtility.getEventFiles(app, 2).length);
        assertEquals(0, FileUtility.getBatchFiles(app, 2).length);
        // The short sleep gives any immediate post time to arrive before the test checks that none
        // did.
        Thread.sleep(300);
        assertTrue(received("cypher_app_open", id).isEmpty());
        assertTrue(received("cypher_app_open", AnalyticsManager.getCypherId()).isEmpty());
    }

    @Test
    public void fileUtilityFolderAndBatchRules() throws Exception {
        String external = app.getExternalFilesDir(null).getAbsolutePath();
        String internal = app.getFilesDir().getAbsolutePath();
        // Version 2 uses the V02 folders, while versions 3 and 1 use the folders without a suffix.
        assertEquals(external + "/Analytics/DispatchQueueV02", FileUtility.getEventsDir(app, 2));
        assertEquals(external + "/Analytics/DispatchQueue", FileUtility.getEventsDir(app, 3));
        assertEquals(external + "/Analytics/BatchesV02", FileUtility.getBatchDir(app, 2));
        assertEquals(external + "/Analytics/Batches", FileUtility.getBatchDir(app, 1));

        // Both locations, only the extension asked for, no subfolders, oldest first.
        File newer = new File(external + "/Analytics/BatchesV02/b.gz");
        // One batch file goes in external storage and one in internal; the listing merges both
        // locations.
        File older = new File(internal + "/Analytics/BatchesV02/a.gz");
        String text = "{\"e\":[1,2,3]}";
        // With true, writeFile gzips the text and returns the number of bytes written, which is
        // checked against the file's length.
        int size = FileUtility.writeFile(newer.getPath(), text, true);
        FileUtility.writeFile(older.getPath(), text, true);
        FileUtility.writeFile(internal + "/Analytics/BatchesV02/note.txt", text, false);
        // A folder whose name ends in .gz is not listed.
        new File(internal + "/Analytics/BatchesV02/dir.gz").mkdirs();
        older.setLastModified(1000);
        newer.setLastModified(2000);
        // The file with modification time 1000 is listed before the one with 2000, whatever its
        // location.
        assertArrayEquals(new String[]{older.getPath(), newer.getPath()}, FileUtility.getBatchFiles(app, 2));

        assertEquals(newer.length(), size);
        // readFile returns the raw bytes, which un-gzip to the original text.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(FileUtility.readFile(newer.getPath())))) {
            assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void postEventOutcomes() throws Exception {
        String batch = FileUtility.getBatchDir(app, 2) + "/batch.gz";
        // The batch is written gzipped, as the batch job writes it.
        FileUtility.writeFile(batch, "{\"cypher_app_open\":[{\"event_id\":\"gz\"}]}", true);

        PostResult ok = AnalyticsUtility.postEvent(app, batch);
        assertEquals(PostResult.ResultType.OKorNOK, ok.Type);
        // A successful post gives OKorNOK with the server's reply, which starts with "stored ".
        assertTrue(ok.Response, ok.Response.startsWith("stored "));
        // getError puts the response between bars after "Response: ".
        assertEquals("|Response: " + ok.Response + "|", ok.getError());
        assertEquals(1, received("cypher_app_open", "\"gz\"").size());

        // A missing file gives FileErr.
        assertEquals(PostResult.ResultType.FileErr, AnalyticsUtility.postEvent(app, batch + ".missing").Type);
        settings.putString(NativeConfig.REMOTE_URL_KEY, "http://localhost:1/events");
        // A refused connection gives ConnectionErr.
        assertEquals(PostResult.ResultType.ConnectionErr, AnalyticsUtility.postEvent(app, batch).Type);
        settings.remove(NativeConfig.REMOTE_URL_KEY);
        PostResult noUrl = AnalyticsUtility.postEvent(app, batch);
        // With no URL at all the result is OtherErr, whose error text starts with the exception.
        assertEquals(PostResult.ResultType.OtherErr, noUrl.Type);
        assertTrue(noUrl.getError().startsWith("|Exception: "));
        // With neither a response nor an exception, getError gives "Unknown error".
        assertEquals("Unknown error", new PostResult(PostResult.ResultType.OtherErr, null, null).getError());
    }
}
