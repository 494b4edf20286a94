/*
 * Facts about the running application: whether its process is in the foreground, and its name.
 */
package com.callalin.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import java.util.List;

public final class NXApplicationUtil {
    private NXApplicationUtil() {
    }

    /** Whether this app's process is the one the user sees now. */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** The application's label, as the launcher shows it. */
    public static String getApplicationName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
