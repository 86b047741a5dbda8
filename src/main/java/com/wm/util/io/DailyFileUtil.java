package com.wm.util.io;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Names for files that start anew each day: the base name followed by a dot and the date as
 * yyyyMMdd, and the time at which the next one begins.
 */
public class DailyFileUtil {

    private DailyFileUtil() {
    }

    /** The name of today's file, for example logs/server.log.20240305. */
    public static String generateFilename(String pattern) {
        // Dated in the default time zone at the moment of the call; a new SimpleDateFormat each
        // time, as it is not thread-safe.
        return pattern + "." + new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** The coming midnight, in milliseconds. */
    public static long getMidnightTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Truncated to today's midnight, then moved a day on; Calendar handles month and year
        // rollover.
        cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }
}
