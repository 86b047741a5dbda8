package com.wm.util.xform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates with java.text.SimpleDateFormat patterns.
 */
public class DateTimeDT {

    private DateTimeDT() {
    }

    /**
     * The current time in the pattern.
     * @param timeZone the time zone id, or null for the default zone
     */
    public static String currentDate(String pattern, String timeZone) {
        return convertDate(new Date(), pattern, timeZone, null);
    }

    /**
     * The date in the pattern. An invalid pattern gives the date in the default format.
     * @param timeZone the time zone id, or null for the default zone
     * @param locale the locale of month and day names, or null for the default locale
     */
    public static String convertDate(Date date, String pattern, String timeZone, Locale locale) {
        if (date == null)
            return null;
        // A new formatter on each call, as SimpleDateFormat keeps state while formatting.
        SimpleDateFormat f;
        try {
            // A null pattern or an invalid one throws a RuntimeException, which leads to the
            // fallback below.
            f = locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
        } catch (RuntimeException e) {
            f = locale == null ? new SimpleDateFormat() : new SimpleDateFormat("", locale);
            // The fallback gives year-month-day, 24-hour time and the zone, with the given locale
            // if there is one.
            f.applyPattern("yyyy-MM-dd HH:mm:ss z");
        }
        if (timeZone != null)
            f.setTimeZone(TimeZone.getTimeZone(timeZone));
        return f.format(date);
    }
}
