package com.wm.util;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.sc.SCLogConsumer;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server log. Each entry is a message code within a facility (its major code) and a level;
 * its text is the "facility.code" entry of the facility's resource bundle (see FacilityInfo)
 * with the arguments filled in. Entries below the current filter level are dropped; the others
 * are written as one line: date stamp, message id with level letter, text.
 *
 * Until init hands it the server log's producer and handler, it writes the lines to stderr.
 *
 * Levels come in three scales. The server's filter levels are log4j's level integers (FATAL
 * 50000 ... TRACE 5000); the entry levels given to log and isLogEnabled run 0 critical, 1 error,
 * 2 warning, 3 info, 4-6 debug, 7 and above trace; the levels of logDebugPlus are degrees of
 * debug output, 0-4 debug and 5 and above trace.
 */
public class JournalLogger
{
    /**
     * Integer.MAX_VALUE, so no entry level reaches it. enabled also tests for it explicitly.
     */
    public static final int LEVEL_OFF = Integer.MAX_VALUE;
    public static final int LEVEL_CRITICAL = 50000;
    public static final int LEVEL_ERROR = 40000;
    public static final int LEVEL_WARNING = 30000;
    public static final int LEVEL_INFO = 20000;
    public static final int LEVEL_DEBUG = 10000;
    public static final int LEVEL_TRACE = 5000;

    /** Messages at or above this level are written. */
    private static volatile int filterLevel = LEVEL_INFO;
    private static volatile PrintStream out = System.err;
    private static volatile JournalLogProducer producer;
    private static volatile JournalLogHandler handler;
    private static volatile SCLogConsumer scConsumer;

    /**
     * Sends the log from now on through the server log's producer; its handler holds the filter
     * level. (The logging configuration in configDir is applied by the server's JournalLog.)
     */
    public static void init(JournalLogProducer logProducer, JournalLogHandler logHandler, File configDir)
    {
        handler = logHandler;
        producer = logProducer;
        // A null handler leaves the current filter level as it was.
        if (logHandler != null)
            filterLevel = logHandler.getFilterLevel();
    }

    /** The consumer that writes the server log through the common logging layer. */
    public static void setSCLogConsumer(SCLogConsumer consumer)
    {
        scConsumer = consumer;
    }


    // ----- levels -----

    /** The filter level named by s: a level name (Off, Fatal, Critical, Error, Warn, Info, Debug, Trace, All) or an old level number. */
    public static int getLogLevel(String s)
    {
        if (s == null)
            return LEVEL_INFO;
        String t = s.trim();
        try {
            // Numbers of 1000 and above are filter levels as they stand, negatives mean off, and
            // 0-999 are entry levels. So "3" gives 20000, "10000" stays 10000, and "-1" gives off.
            int n = Integer.parseInt(t);
            if (n >= 1000 || n < 0)
                return n < 0 ? LEVEL_OFF : n;
            return fromOldLevel(n);
        } catch (NumberFormatException e) {
            // a name
        }
        // Locale.ENGLISH keeps the case mapping independent of the default locale; in a Turkish
        // locale "info" would not become "INFO".
        t = t.toUpperCase(Locale.ENGLISH);
        if (t.equals("OFF") || t.equals("NONE"))
            return LEVEL_OFF;
        if (t.equals("FATAL") || t.equals("CRITICAL"))
            return LEVEL_CRITICAL;
        if (t.equals("ERROR"))
            return LEVEL_ERROR;
        if (t.equals("WARN") || t.equals("WARNING"))
            return LEVEL_WARNING;
        if (t.equals("INFO"))
            return LEVEL_INFO;
        if (t.equals("DEBUG"))
            return LEVEL_DEBUG;
        // This is checked after the exact DEBUG, so any other name starting with DEBUG becomes
        // trace. Unknown names fall through to info.
        if (t.equals("TRACE") || t.equals("ALL") || t.startsWith("DEBUG"))
            return LEVEL_TRACE;
        return LEVEL_INFO;
    }

    /** The filter level of an entry level (0 critical, 1 error, 2 warning, 3 info, 4-6 debug, 7+ trace). */
    private static int fromOldLevel(int n)
    {
        // Negative entry levels count as critical.
        if (n <= 0)
            return LEVEL_CRITICAL;
        if (n == 1)
            return LEVEL_ERROR;
        if (n == 2)
            return LEVEL_WARNING;
        if (n == 3)
            return LEVEL_INFO;
        if (n <= 6)
            return LEVEL_DEBUG;
        return LEVEL_TRACE;
    }

    /** The filter level of a logDebugPlus level (0-4 debug, 5+ trace). */
    private static int fromDebugPlusLevel(int n)
    {
        return n <= 4 ? LEVEL_DEBUG : LEVEL_TRACE;
    }

    /** The current filter level as an entry level (0 critical ... 6 debug, 10 trace; -1 for off). */
    public static int getLevel()
    {
        int l = getFilterLevel();
        // Levels between thresholds round down to the next lower one: 45000 gives 1, and 15000
        // gives 6.
        if (l >= LEVEL_OFF)
            return -1;
        if (l >= LEVEL_CRITICAL)
            return 0;
        if (l >= LEVEL_ERROR)
            return 1;
        if (l >= LEVEL_WARNING)
            return 2;
        if (l >= LEVEL_INFO)
            return 3;
        if (l >= LEVEL_DEBUG)
            return 6;
        return 10;
    }

    /** The current filter level: the server log handler's, else its consumer's, else the initial one. */
    private static int getFilterLevel()
    {
        JournalLogHandler h = handler;
        if (h != null)
            return h.getFilterLevel();
        SCLogConsumer c = scConsumer;
        return c != null ? c.getFilterLevel() : filterLevel;
    }

    private static boolean enabled(int level)
    {
        int f = getFilterLevel();
        // A handler or consumer may still report an entry level under 1000; 2, for instance, is
        // read as 30000.
        if (f < 1000)
            f = fromOldLevel(f);
        // Higher numbers are more severe, so an error (40000) passes a warning filter (30000).
        return f != LEVEL_OFF && level >= f;
    }

    /** As enabled(level), or the facility's logger (e.g. ISS.0026) has a level of its own from loggers.cnf that lets level through. */
    private static boolean enabled(int level, int facility)
    {
        if (enabled(level))
            return true;
        SCLogConsumer c = scConsumer;
        // The logger name is the component id plus the padded facility, e.g. "ISS.0025". It can
        // only let more through than the global filter, never less.
        org.apache.log4j.Level l = c == null ? null : c.loggerLevel(getComponentId(facility) + "." + pad(facility));
        // log4j's Level.toInt uses the same scale as the LEVEL_ constants.
        return l != null && level >= l.toInt();
    }

    public static boolean isLogEnabled(int facility, int oldLevel)
    {
        return enabled(fromOldLevel(oldLevel), facility);
    }

    public static boolean isLogEnabledCritical(int code, int facility)
    {
        return enabled(LEVEL_CRITICAL, facility);
    }

    public static boolean isLogEnabledError(int code, int facility)
    {
        return enabled(LEVEL_ERROR, facility);
    }

    public static boolean isLogEnabledWarning(int code, int facility)
    {
        return enabled(LEVEL_WARNING, facility);
    }

    public static boolean isLogEnabledDebug(int code, int facility)
    {
        return enabled(LEVEL_DEBUG, facility);
    }

    public static boolean isLogEnabledDebugPlus(int level, int code, int facility)
    {
        return enabled(fromDebugPlusLevel(level), facility);
    }

    // ----- ids and texts -----

    /** The component id of a facility's messages, e.g. "ISS". */
    public static String getComponentId(int facility)
    {
        return FacilityInfo.lookup(facility).getComponentId();
    }

    /** The date stamp pattern of log lines (watt.server.dateStampFmt). */
    public static String getDateFormat()
    {
        return Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");
    }

    /** The text of "facility.code" in the bundle with args filled in; the key and args when the bundle lacks it. */
    public static String getString(ResourceBundle bundle, int facility, int code, Object[] args)
    {
        return getString(bundle, String.valueOf(facility), String.valueOf(code), args);
    }

    public static String getString(ResourceBundle bundle, int facility, String code, Object[] args)
    {
        return getString(bundle, String.valueOf(facility), code, args);
    }

    public static String getString(ResourceBundle bundle, String facility, String code, Object[] args)
    {
        String key = facility + "." + code;
        String pattern = null;
        if (bundle != null) {
            try {
                // A missing key throws MissingResourceException, which here means the fallback
                // text is used.
                Object o = bundle.getObject(key);
                pattern = o == null ? null : o.toString();
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }
        if (pattern == null)
            return fallback(code, args);
        return LocalizedException.fill(pattern, textArgs(args), Locale.getDefault());
    }

    /** The text of a message of the facility, from its bundle or else the server's main bundle. */
    private static String getMessageText(int code, int facility, Object[] args)
    {
        String key = facility + "." + code;
        String pattern = lookup(FacilityInfo.lookup(facility).getBundleName(), key);
        // The main bundle is tried only when it is not already the facility's own, which avoids
        // repeating the same failed lookup.
        if (pattern == null && !FacilityInfo.DEFAULT_BUNDLE.equals(FacilityInfo.lookup(facility).getBundleName()))
            pattern = lookup(FacilityInfo.DEFAULT_BUNDLE, key);
        if (pattern == null)
            return fallback(String.valueOf(code), args);
        return LocalizedException.fill(pattern, textArgs(args), Locale.getDefault());
    }

    /** The bundle holding "facility.code": the facility's own, else the main one; null when neither has it. */
    private static String bundleFor(int code, int facility)
    {
        String key = facility + "." + code;
        String b = FacilityInfo.lookup(facility).getBundleName();
        if (lookup(b, key) != null)
            return b;
        if (!FacilityInfo.DEFAULT_BUNDLE.equals(b) && lookup(FacilityInfo.DEFAULT_BUNDLE, key) != null)
            return FacilityInfo.DEFAULT_BUNDLE;
        return null;
    }

    private static String lookup(String bundleName, String key)
    {
        try {
            // Any other runtime failure of the lookup also yields null, so a log call falls back
            // to plain text rather than throwing.
            ResourceBundle rb = ResourceBundle.getBundle(bundleName, Locale.getDefault(),
                    JournalLogger.class.getClassLoader());
            Object o = rb.getObject(key);
            return o == null ? null : o.toString();
        } catch (MissingResourceException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String fallback(String code, Object[] args)
    {
        Object[] a = textArgs(args);
        // Code 9998 with an argument prints as "Exception --> " followed by the first argument.
        if ("9998".equals(code) && a != null && a.length > 0)
            return "Exception --> " + a[0];
        StringBuilder sb = new StringBuilder();
        // Code 9999 gets no "Message" prefix, so its text is the arguments alone. ("12",
        // {"a","b"}) gives "Message 12: a, b", while ("9999", {"a","b"}) gives "a, b".
        if (!"9999".equals(code))
            sb.append("Message ").append(code);
        if (a != null)
            for (int i = 0; i < a.length; i++) {
                if (sb.length() > 0)
                    sb.append(i == 0 || "9999".equals(code) && i == 0 ? ": " : ", ");
                sb.append(a[i]);
            }
        return sb.toString();
    }

    /** The text as a MessageFormat pattern that gives the text itself. */
    private static String quote(String text)
    {
        // Doubling quotes and quoting '{' makes MessageFormat print the text unchanged: "it's {x}"
        // becomes "it''s '{'x}".
        return text.replace("'", "''").replace("{", "'{'");
    }

    private static Object[] textArgs(Object[] args)
    {
        if (args == null)
            return null;
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v instanceof Throwable) {
                String m = ((Throwable) v).getLocalizedMessage();
                // A Throwable without a message shows as its toString. Otherwise it shows as class
                // name and localized message.
                a[i] = m == null ? v.toString() : v.getClass().getName() + ": " + m;
            } else
                a[i] = v;
        }
        return a;
    }

    private static String letter(int level)
    {
        // Levels between thresholds take the lower letter, so 45000 prints as "E".
        if (level >= LEVEL_CRITICAL)
            return "C";
        if (level >= LEVEL_ERROR)
            return "E";
        if (level >= LEVEL_WARNING)
            return "W";
        if (level >= LEVEL_INFO)
            return "I";
        if (level >= LEVEL_DEBUG)
            return "D";
        return "T";
    }

    private static String pad(int n)
    {
        String s = String.valueOf(n);
        // Leading zeros pad to four digits, so 25 becomes "0025"; longer numbers stay as they are.
        while (s.length() < 4)
            s = "0" + s;
        return s;
    }

    /** The message id printed before the text, e.g. "ISS.0025.0001C". */
    public static String getMessageId(int code, int facility, int level)
    {
        return getComponentId(facility) + "." + pad(facility) + "." + pad(code) + letter(level);
    }

    // ----- writing -----

    private static void write(int level, int code, int facility, Object[] args)
    {
        // The filter is checked before any text is looked up or built.
        if (!enabled(level, facility))
            return;
        JournalLogProducer p = producer;
        if (p != null) {
            FacilityInfo fi = FacilityInfo.lookup(facility);
            try {
                String bundle = bundleFor(code, facility);
                // With a bundle, the producer formats the text itself from the args. Without one,
                // the fallback text is passed as a quoted pattern with no args.
                if (bundle != null)
                    p.logEntry(bundle, fi.getComponentId(), facility, code, level, null, textArgs(args), true);
                else
                    p.logEntry(FacilityInfo.DEFAULT_BUNDLE, fi.getComponentId(), facility, code, level,
                               quote(fallback(String.valueOf(code), args)), null, true);
                // Only debug and trace entries add each Throwable argument's full error text as
                // extra 9999 entries.
                if (args != null && level <= LEVEL_DEBUG)
                    for (int i = 0; i < args.length; i++)
                        if (args[i] instanceof Throwable)
                            p.logEntry(FacilityInfo.DEFAULT_BUNDLE, fi.getComponentId(), facility, 9999, level,
                                       quote(Strings.getErrorText((Throwable) args[i], true)), null, false);
                // A RuntimeException from the producer sends the message to stderr as well, even
                // when some of its entries were already logged.
                return;
            } catch (RuntimeException e) {
                // the server log failed: the line goes to stderr instead
            }
        }
        String text = getMessageText(code, facility, args);
        String stamp;
        try {
            // An invalid watt.server.dateStampFmt pattern falls back to the default format instead
            // of losing the line.
            stamp = new SimpleDateFormat(getDateFormat()).format(new Date());
        } catch (IllegalArgumentException e) {
            stamp = new SimpleDateFormat(Trace.DEFAULT_DATE_FORMAT).format(new Date());
        }
        String line = stamp + " [" + getMessageId(code, facility, level) + "] " + text;
        PrintStream ps = out;
        // Locking the stream keeps one message's line and stack traces together among callers of
        // this method.
        synchronized (ps) {
            ps.println(line);
            if (args != null && level <= LEVEL_DEBUG)
                for (int i = 0; i < args.length; i++)
                    if (args[i] instanceof Throwable)
                        ((Throwable) args[i]).printStackTrace(ps);
            ps.flush();
        }
    }

    // critical
    public static void logCritical(int code, int facility, Object... args)
    {
        write(LEVEL_CRITICAL, code, facility, args);
    }

    // error
    public static void logError(int code, int facility, Object... args)
    {
        write(LEVEL_ERROR, code, facility, args);
    }

    // warning
    public static void logWarning(int code, int facility, Object... args)
    {
        write(LEVEL_WARNING, code, facility, args);
    }

    // info
    public static void logInfo(int code, int facility, Object... args)
    {
        write(LEVEL_INFO, code, facility, args);
    }

    // debug
    public static void logDebug(int code, int facility, Object... args)
    {
        write(LEVEL_DEBUG, code, facility, args);
    }

    /** A debug message with no level of its own. */
    public static void logDebugPlus(int code, int facility, Object... args)
    {
        // Logs as debug, the same as levels 0-4 of the other overloads.
        write(LEVEL_DEBUG, code, facility, args);
    }

    /** A message at a degree of debug output. */
    public static void logDebugPlus(int level, int code, int facility)
    {
        // Three int arguments pick this overload, not the varargs one: logDebugPlus(5, 10, 25) is
        // level 5, code 10, facility 25.
        write(fromDebugPlusLevel(level), code, facility, null);
    }

    public static void logDebugPlus(int level, int code, int facility, Object arg)
    {
        write(fromDebugPlusLevel(level), code, facility, new Object[] { arg });
    }

    public static void logDebugPlus(int level, int code, int facility, Object[] args)
    {
        write(fromDebugPlusLevel(level), code, facility, args);
    }

    public static void logDebugPlus(int level, int code, int facility, Object arg1, Object arg2)
    {
        write(fromDebugPlusLevel(level), code, facility, new Object[] { arg1, arg2 });
    }

    public static void logDebugPlus(int level, int code, int facility, Object arg1, Object arg2, Object arg3)
    {
        write(fromDebugPlusLevel(level), code, facility, new Object[] { arg1, arg2, arg3 });
    }

    /** A message with no level of its own, logged as info. */
    public static void log(int code, int facility, Object... args)
    {
        // With no arguments, args is an empty array and the entry is logged as info.
        write(LEVEL_INFO, code, facility, args);
    }

    /** A message at an entry level. */
    public static void log(int code, int facility, int level)
    {
        // Three ints pick this overload, so log(1, 25, 2) is code 1 of facility 25 at warning, not
        // an info message with argument 2.
        write(fromOldLevel(level), code, facility, null);
    }

    public static void log(int code, int facility, int level, Object arg)
    {
        write(fromOldLevel(level), code, facility, new Object[] { arg });
    }

    public static void log(int code, int facility, int level, Object[] args)
    {
        write(fromOldLevel(level), code, facility, args);
    }

    public static void log(int code, int facility, int level, Object arg1, Object arg2)
    {
        write(fromOldLevel(level), code, facility, new Object[] { arg1, arg2 });
    }

    public static void log(int code, int facility, int level, Object arg1, Object arg2, Object arg3)
    {
        write(fromOldLevel(level), code, facility, new Object[] { arg1, arg2, arg3 });
    }
}
