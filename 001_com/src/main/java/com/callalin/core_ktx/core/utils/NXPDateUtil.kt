/*
 * Date helpers for request headers.
 */
package com.callalin.core_ktx.core.utils

import java.util.TimeZone

object NXPDateUtil {
    /**
     * The device time zone's current offset from UTC, such as "+09:00" or "-03:30".
     */
    fun getCurrentTimeZoneOffset(): String {
        val minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        val sign = if (minutes < 0) "-" else "+"
        return "%s%02d:%02d".format(sign, Math.abs(minutes) / 60, Math.abs(minutes) % 60)
    }
}
