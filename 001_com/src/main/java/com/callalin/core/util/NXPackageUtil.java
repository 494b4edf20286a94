/*
 * Facts about installed packages.
 */
package com.callalin.core.util;

import android.content.pm.PackageManager;

import com.callalin.core_ktx.core.log.NXPLogManager;

public final class NXPackageUtil {
    private NXPackageUtil() {
    }

    /** Whether the SDK's controller app, signed by its maker, is installed (the log manager's check). */
    public static boolean isToyControllerAppInstalled(PackageManager packageManager) {
        return NXPLogManager.INSTANCE.isToyControllerAppInstalled(packageManager);
    }
}
