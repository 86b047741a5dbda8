package com.wm.util;

/**
 * The debug log: messages by code and facility at debug level, written to the server log.
 */
public class Debug2
{
    public static void log(int code, int facility, Object... args)
    {
        JournalLogger.logDebug(code, facility, args);
    }

    /** Notes in the log that the logs were rotated under the given id. */
    public static void rotate(String rotationId)
    {
        // A null id gives just "Log rotated".
        JournalLogger.log(9999, 25, 4, "Log rotated" + (rotationId == null ? "" : ": " + rotationId));
    }
}
