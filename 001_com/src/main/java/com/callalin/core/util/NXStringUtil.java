package com.callalin.core.util;

import java.util.Locale;

public final class NXStringUtil {
    private NXStringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static String getOrEmpty(String s) {
        return s == null ? "" : s;
    }

    /** String.format in the root locale, so numbers keep their digits whatever the device's locale. */
    public static String formatString(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }
}
