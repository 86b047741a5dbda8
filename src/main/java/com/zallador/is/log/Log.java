package com.zallador.is.log;

import com.wm.util.JournalLogger;

/**
 * Writes bundle messages to the server log at a level, under the message's facility, with the
 * message id before the filled-in text.
 */
public class Log
{
    /** The code under which the server log prints the given text as it is. */
    private static final int TEXT_CODE = 9999;

    /**
     * Only static methods; no instances.
     */
    private Log()
    {
    }

    public static void error(Message msg, Object... args)
    {
        // The major number picks the facility: "ISS.0138.0001" logs under 138.
        JournalLogger.logError(TEXT_CODE, msg.getMajor(), text(msg, args));
    }

    public static void warn(Message msg, Object... args)
    {
        JournalLogger.logWarning(TEXT_CODE, msg.getMajor(), text(msg, args));
    }

    public static void info(Message msg, Object... args)
    {
        JournalLogger.logInfo(TEXT_CODE, msg.getMajor(), text(msg, args));
    }

    static String text(Message msg, Object[] args)
    {
        // Gives "[ISS.0138.0001] " followed by the filled-in text.
        return "[" + msg.getId() + "] " + msg.format(args);
    }
}
