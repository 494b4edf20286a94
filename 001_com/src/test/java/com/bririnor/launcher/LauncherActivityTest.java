/*
 * Robolectric tests of the launcher's update and crash-report flow, run against a local
 * LauncherWebsite that serves APKs from the apks folder and stores reports in the crashes folder.
 * setUp starts the site and points the installed 1.0 build's WEBSITE meta-data at it. Each test
 * then publishes files and calls launch, which builds a fresh LauncherActivity and waits through
 * settle for its worker threads and main-thread posts. It then checks the latest AlertDialog, the
 * started intents, the installer sessions and the files. publish must come before leavePart, whose
 * part file is named after the published APK's hash.
 */
package com.bririnor.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.bririnor.website.LauncherWebsite;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private PackageInfo installed;
    private HttpServer website;
    private File apks;
    private File crashes;
    private ActivityController<LauncherActivity> launcher;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        apks = tmp.newFolder("apks");
        crashes = tmp.newFolder("crashes");
        // The site's port is not assumed: setWebsite's URL below reads it back from
        // website.getAddress().
        website = LauncherWebsite.start(0, apks, crashes);
        // The installed build is 1.0 (its APK, which the launcher hashes, is the resource APK).
        installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "1.0";
        setWebsite("http://127.0.0.1:" + website.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // launcher stays null in a test that never launched; the server is stopped with no delay
        // either way.
        if (launcher != null) launcher.pause().stop().destroy();
        website.stop(0);
    }

    private void setWebsite(String url) {
        installed.applicationInfo.metaData.putString(LauncherActivity.WEBSITE, url);
    }

    /** Lets the launcher's worker threads finish and runs what they posted to the UI thread. */
    private static void settle() throws InterruptedException {
        // Repeats until a pass finds no live thread whose name starts with "bririnor-" and leaves
        // the main looper idle; a thread still alive after its 30-second join keeps the loop
        // going.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // getAllStackTraces lists only live threads, so a worker that has ended no longer
                // sets busy.
                if (t.getName().startsWith("bririnor-")) {
                    t.join(30_000);
                    busy = true;
                }
            }
            // A worker may have ended and posted its answer after the idle above.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private LauncherActivity launch() throws InterruptedException {
        // Destroying the previous activity first lets one test launch twice, as
        // anAbnormalExitIsReportedOnce does.
        if (launcher != null) launcher.pause().stop().destroy();
        // setup() drives the activity through create, start and resume before settle waits for
        // whatever that set off.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        settle();
        return launcher.get();
    }

    private byte[] publish(String name) throws Exception {
        // 2 << 20 is 2,097,152 bytes, so the half that leavePart callers keep is 1,048,576 bytes.
        byte[] apk = new byte[2 << 20];
        // The fixed seed 7 gives the same bytes on every call and every run.
        new Random(7).nextBytes(apk);
        Files.write(new File(apks, name).toPath(), apk);
        return apk;
    }

    /**
     * Returns null when no dialog has been shown, which the no-offer test asserts.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog d) {
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** Leaves the first half of the download in the launcher's part file, as an interrupted one would. */
    private File leavePart(byte[] firstHalf) throws Exception {
        File dir = new File(app.getCacheDir(), "updates");
        dir.mkdirs();
        // The name is the published APK's SHA-256 plus ".apk.part", so publish must run first; the
        // finished file drops ".part", as the resume test checks.
        File part = new File(dir, AppUpdate.sha256(new File(apks, "Launcher-2.0.apk")) + ".apk.part");
        Files.write(part.toPath(), firstHalf);
        return part;
    }

    @Test
    public void aDifferentPublishedVersionIsOffered() throws Exception {
        publish("Launcher-2.0.apk");
        launch();
        AlertDialog offer = dialog();
        System.out.println("offer: " + text(offer));
        assertTrue(offer.isShowing());
        assertEquals("Update required", shadowOf(offer).getTitle().toString());
        assertTrue(text(offer).contains("Version 2.0 is out. This app (1.0)"));
    }

    @Test
    public void takingTheUpdateResumesTheDownloadAndInstallsIt() throws Exception {
        byte[] apk = publish("Launcher-2.0.apk");
        File part = leavePart(Arrays.copyOf(apk, apk.length / 2));
        launch();
        // The positive button of the "Update required" offer accepts the update; installs are not
        // yet allowed here.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Installs from this app must be allowed first; the install goes on once the user is back.
        AlertDialog allow = dialog();
        assertEquals("Allow the update", shadowOf(allow).getTitle().toString());
        allow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Allowing opens the unknown-app-sources settings screen; the test then grants the
        // permission and pauses and resumes the activity as a return from that screen would.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(launcher.get()).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launcher.pause().resume();
        settle();
        // The completed file holds the first half from the part file plus the rest fetched from
        // the site, and must equal the whole published APK.
        File target = new File(part.getParentFile(), part.getName().replace(".part", ""));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Exactly one installer session, created for this app's own package.
        assertEquals(1, installer.getAllSessions().size());
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // Robolectric's installer answers the commit at once, without a status; the installer's
        // own answers come through the session's pending intent: confirm first, then success.
        PendingIntent answer = PendingIntent.getBroadcast(app, session.getSessionId(),
                new Intent("com.bririnor.launcher.UPDATE_INSTALLED").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE above makes getBroadcast return the pending intent the launcher
        // registered under the session id and this action rather than a new one, and FLAG_MUTABLE
        // lets send fill in the status extras; confirm stands for the screen the installer asks
        // the launcher to start.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        settle();
        assertEquals(confirm.getAction(), shadowOf(launcher.get()).getNextStartedActivity().getAction());
        // On STATUS_SUCCESS the launcher shows "Updated" and deletes the downloaded APK.
        answer.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        settle();
        assertEquals("Updated", shadowOf(dialog()).getTitle().toString());
        assertFalse(target.exists());
    }

    @Test
    public void aDownloadWhoseHashDoesNotMatchShowsTheProblemAndInstallsNothing() throws Exception {
        byte[] apk = publish("Launcher-2.0.apk");
        // A damaged first half: the website sends only the rest, so the whole no longer matches.
        File part = leavePart(new byte[apk.length / 2]);
        // Installs are allowed up front, so the flow reaches the hash check without the "Allow the
        // update" step; the part holds 1,048,576 zero bytes.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog problem = dialog();
        assertEquals("Update failed", shadowOf(problem).getTitle().toString());
        assertTrue(text(problem).contains("its SHA-256 does not match"));
        // The damaged part file is removed and no installer session is opened.
        assertFalse(part.exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void nothingPublishedOrAWebsiteNotHttpsNorLocalOffersNothing() throws Exception {
        publish("OtherGame-2.0.apk");
        launch();
        // With only another app's APK published, the update check gets HTTP 404, logged under the
        // "bririnor_update" tag.
        assertNull(dialog());
        assertTrue(ShadowLog.getLogsForTag("bririnor_update").stream()
                .anyMatch(l -> l.msg.equals("update check: HTTP 404")));
        publish("Launcher-2.0.apk");
        // Even with a Launcher APK now published, a plain-http website that is neither https nor
        // local yields no offer.
        setWebsite("http://example.org");
        launch();
        assertNull(dialog());
    }

    @Test
    public void anAbnormalExitIsReportedOnce() throws Exception {
        ShadowActivityManager am = shadowOf(app.getSystemService(android.app.ActivityManager.class));
        // The crash is stamped 1000 ms before the user-requested exit, so the latest exit is not
        // the crash.
        long now = System.currentTimeMillis();
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(now - 1000).setDescription("crash")
                .setTraceInputStream(new ByteArrayInputStream("java.lang.IllegalStateException: boom".getBytes()))
                .build());
        // A later exit the user asked for is no crash: it is not what is reported.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_USER_REQUESTED)
                .setTimestamp(now).build());
        launch();
        File[] reports = crashes.listFiles();
        // Exactly one report lands in the site's crashes folder, holding "reason":"CRASH" as JSON
        // and the trace text.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        System.out.println("crash report: " + report);
        assertTrue(report.contains("\"reason\":\"CRASH\""));
        assertTrue(report.contains("IllegalStateException: boom"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("closed unexpectedly"));
        // A second launch sees the same exit records but adds no report, which is the "once" being
        // checked.
        launch();
        assertEquals(1, crashes.listFiles().length);
    }
}
