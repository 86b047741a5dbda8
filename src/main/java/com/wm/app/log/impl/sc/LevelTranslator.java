package com.wm.app.log.impl.sc;

import org.apache.log4j.Level;

/**
 * Translates between the server's level codes (log4j level values: FATAL 50000 ... TRACE 5000,
 * or the old 0-10 entry levels) and log4j levels.
 */
public class LevelTranslator {

    private LevelTranslator() {
    }

    /** The log4j level at or just below the code. */
    public static Level findLog4jLevel(int code) {
        // Codes under 1000 are old entry levels and are mapped first, except Integer.MIN_VALUE,
        // which stays ALL. E.g. 2 becomes 30000, WARN.
        if (code < 1000 && code != Integer.MIN_VALUE)
            code = fromEntryLevel(code);
        if (code == Integer.MAX_VALUE)
            return Level.OFF;
        // Between two levels the lower one is taken: 25000 gives INFO, and 1000 to 4999 give
        // TRACE.
        if (code >= Level.FATAL_INT)
            return Level.FATAL;
        if (code >= Level.ERROR_INT)
            return Level.ERROR;
        if (code >= Level.WARN_INT)
            return Level.WARN;
        if (code >= Level.INFO_INT)
            return Level.INFO;
        if (code >= Level.DEBUG_INT)
            return Level.DEBUG;
        if (code == Integer.MIN_VALUE)
            return Level.ALL;
        return Level.TRACE;
    }

    /** The code of a log4j level; INFO for none. */
    public static int findISLevelCode(Level level) {
        return level == null ? Level.INFO_INT : level.toInt();
    }

    /** The code of an old entry level: 0 critical, 1 error, 2 warning, 3 info, 4-6 debug, above trace. */
    public static int fromEntryLevel(int level) {
        // Negative levels count as critical.
        if (level <= 0) return Level.FATAL_INT;
        if (level == 1) return Level.ERROR_INT;
        if (level == 2) return Level.WARN_INT;
        if (level == 3) return Level.INFO_INT;
        if (level <= 6) return Level.DEBUG_INT;
        return Level.TRACE_INT;
    }
}
