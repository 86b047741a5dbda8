package com.wm.app.log;

import java.text.DateFormat;
import java.util.Locale;

/**
 * One entry of the journal log: the product and message codes (major is the facility, minor
 * the message number), its level, the resource bundle that holds its text, the default text and
 * the values filled into it.
 */
public interface JournalLogEntry {

    public String getProductId();

    public int getMajor();

    public int getMinor();

    /** The level: 0 critical, 1 error, 2 warning, 3 info, 4 and up debug; or a log4j level value. */
    public int getLevel();

    public String getBundle();

    public String getDefaultText();

    /**
     * The values filled into the text's placeholders, {0} first.
     */
    public Object[] getParms();

    /** The id of the system that logged the entry. */
    public String getSystemId();

    /**
     * Milliseconds since the epoch, taken when the entry is made, not when it is written.
     */
    public long getTimestamp();

    /** The text with its message id, in the default locale. */
    public String getMessage();

    /** The log line: the time stamp in the given pattern, the message id and the text. */
    public String getMessage(ClassLoader loader, String dateFormat);

    /**
     * A null locale means the default locale; a null date format leaves the time stamp out.
     */
    public String getMessage(Locale locale, ClassLoader loader, DateFormat dateFormat);
}
