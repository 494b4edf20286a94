/*
 * Helpers for work that must run on the main thread.
 */
package com.callalin.core.util;

import android.os.Handler;
import android.os.Looper;

public final class NXActivityUtil {
    private NXActivityUtil() {
    }

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** Runs the runnable now when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
