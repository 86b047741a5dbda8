package com.zallador.is.metadata.util;

import com.zallador.is.log.Log;
import com.zallador.is.log.Message;
import com.wm.util.JournalLogger;

/**
 * Server log of the asset publisher, facility 138: bundle messages at their level, and plain
 * debug and trace texts.
 */
public class APLog
{
    public static final int FACILITY = 138;

    /** The code under which the server log prints the given text as it is. */
    private static final int TEXT_CODE = 9999;

    private APLog()
    {
    }

    public static void error(Message msg, Object... args)
    {
        Log.error(msg, args);
    }

    public static void info(Message msg, Object... args)
    {
        Log.info(msg, args);
    }

    /** A bundle message at the first degree of debug output. */
    public static void debugPlus(Message msg, Object... args)
    {
        // This uses the message's own major code rather than FACILITY and prefixes the message id
        // in brackets.
        JournalLogger.logDebugPlus(1, TEXT_CODE, msg.getMajor(), "[" + msg.getId() + "] " + msg.format(args));
    }

    public static void debug(String text)
    {
        JournalLogger.logDebug(TEXT_CODE, FACILITY, text);
    }

    public static void trace(String text)
    {
        // The cast to Object selects the overload whose last parameter is Object.
        JournalLogger.logDebugPlus(10, TEXT_CODE, FACILITY, (Object) text);
    }
}
