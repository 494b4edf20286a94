/*
 * Dates as text in a given format.
 */
package com.callalin.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class NXDateUtil {
    private NXDateUtil() {
    }

    /** Now, in the device's time zone. */
    public static String getCurrentTimeFormat(String format) {
        return new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime());
    }

    /** Now, in the given time zone (such as "UTC"). */
    public static String getCurrentTimeWithTimeZoneFormat(String format, String timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * The date (text in the format, in UTC; now when null) moved by the hours, in the same format and
     * zone; null when the date does not read in the format.
     */
    public static String changeHour(String date, String format, int hour) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            try {
                calendar.setTime(dateFormat.parse(date));
            } catch (ParseException e) {
                return null;
            }
        }
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        return dateFormat.format(calendar.getTime());
    }
}
