/*
 * The launcher's start. On create it sends the last run's crash report and checks the website for
 * an update, on resume it picks up an install that waited for the settings page, and on destroy it
 * stops the update. The website comes from the manifest's meta-data WEBSITE.
 */
package com.bririnor.launcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class LauncherActivity extends Activity {
    /** Manifest meta-data holding the website, without a trailing slash. */
    static final String WEBSITE = "com.bririnor.launcher.website";

    private AppUpdate update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String website;
        try {
            website = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(WEBSITE);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The launcher has no sign-in of its own: the report goes without a user.
        CrashReport.sendLastCrash(this, website, null);
        update = new AppUpdate(this, website);
        update.check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        update.onResume();
    }

    @Override
    protected void onDestroy() {
        update.close();
        super.onDestroy();
    }
}
