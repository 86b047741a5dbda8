package com.wm.app.b2b.server.scheduler;

/**
 * Small helpers for the scheduler.
 */
public class ScheduleUtil {

    /**
     * Cuts a string to at most max characters so that it fits its column; null stays null.
     */
    public static String truncate(String s, int max) {
        // A negative max throws from substring unless s is null.
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }
}
