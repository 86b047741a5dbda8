package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogEntry;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A journal log entry whose text is looked up in its resource bundle ("major.minor", or the
 * minor code alone) when it is read, falling back to the default text.
 */
public class BasicLogEntry implements JournalLogEntry {

    /**
     * Indexed by levels 0 to 4.
     */
    static final String[] LEVEL_LETTERS = { "C", "E", "W", "I", "D" };

    protected String bundle;
    protected String productId;
    protected int major;
    protected int minor;
    protected int level;
    protected String defaultText;
    protected Object[] parms;
    /**
     * True by default, so entries made with the no-argument constructor look up "major.minor".
     */
    protected boolean lookupByMajor = true;
    protected String systemId;
    /**
     * The time the entry was made, which is the time shown in the log line.
     */
    protected long timestamp = System.currentTimeMillis();

    public BasicLogEntry() {
    }

    public BasicLogEntry(String bundle, String productId, int major, int minor, int level,
            String defaultText, Object[] parms, boolean lookupByMajor) {
        this.bundle = bundle;
        this.productId = productId;
        this.major = major;
        this.minor = minor;
        this.level = level;
        this.defaultText = defaultText;
        this.parms = parms;
        this.lookupByMajor = lookupByMajor;
    }

    public BasicLogEntry(String bundle, String productId, int major, int minor, int level,
            String defaultText, Object[] parms) {
        this(bundle, productId, major, minor, level, defaultText, parms, true);
    }

    public String getProductId() { return productId; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getLevel() { return level; }
    public String getBundle() { return bundle; }
    public String getDefaultText() { return defaultText; }
    public Object[] getParms() { return parms; }
    public long getTimestamp() { return timestamp; }

    public String getSystemId() { return systemId; }

    public void setSystemId(String id) { systemId = id; }

    /** The message id, e.g. [ISS.0026.0012E]. */
    protected String messageId() {
        // Example: product "ISS", major 26, minor 12, level 1 gives [ISS.0026.0012E]. A null
        // product gives [.0026.0012E].
        StringBuilder sb = new StringBuilder("[");
        sb.append(productId == null ? "" : productId).append('.');
        sb.append(pad(major)).append('.').append(pad(minor));
        sb.append(letter(level)).append(']');
        return sb.toString();
    }

    /** The letter of a level given as 0-10 or as a log4j level value. */
    static String letter(int level) {
        // log4j values map by range: 30000 -> W, 10000 -> D. Small values: below 0 -> C, 0 to 4
        // from the table, above that "V" plus level - 4 (6 -> V2).
        if (level >= 1000) {
            if (level >= 50000) return "C";
            if (level >= 40000) return "E";
            if (level >= 30000) return "W";
            if (level >= 20000) return "I";
            return "D";
        }
        if (level < 0)
            return "C";
        if (level < LEVEL_LETTERS.length)
            return LEVEL_LETTERS[level];
        return "V" + (level - 4);
    }

    static String pad(int n) {
        String s = String.valueOf(n);
        StringBuilder sb = new StringBuilder();
        // Pads to at least four digits and never cuts: 12 -> 0012, 12345 stays 12345.
        for (int i = s.length(); i < 4; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    /** The text pattern from the bundle, or null. */
    protected String lookup(Locale locale, ClassLoader loader) {
        if (bundle == null)
            return null;
        try {
            // Without a loader, getBundle searches with the class loader of its caller.
            ResourceBundle b = loader == null ? ResourceBundle.getBundle(bundle, locale)
                    : ResourceBundle.getBundle(bundle, locale, loader);
            // The key is not padded: major 26, minor 12 gives "26.12", or just "12".
            String key = lookupByMajor ? major + "." + minor : String.valueOf(minor);
            return b.getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or key gives null, so the caller falls back to the default text.
            return null;
        }
    }

    protected String text(Locale locale, ClassLoader loader) {
        String pattern = lookup(locale == null ? Locale.getDefault() : locale, loader);
        if (pattern == null)
            pattern = defaultText;
        Object[] args = textArgs(parms);
        // With neither bundle text nor default text, the values are joined by single spaces; with
        // no values the result is "".
        if (pattern == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; args != null && i < args.length; i++)
                sb.append(i == 0 ? "" : " ").append(args[i]);
            return sb.toString();
        }
        // With no values the pattern is returned untouched, so its quotes and braces stay as
        // written rather than being read by MessageFormat.
        if (args == null || args.length == 0)
            return pattern;
        try {
            return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern is shown raw rather than losing the entry.
            return pattern;
        }
    }

    /**
     * Works on a copy, so the caller's array keeps its throwables. A throwable shows as "class:
     * message", or as its toString when it has no message.
     */
    private static Object[] textArgs(Object[] args) {
        if (args == null)
            return null;
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v instanceof Throwable) {
                String m = ((Throwable) v).getLocalizedMessage();
                a[i] = m == null ? v.toString() : v.getClass().getName() + ": " + m;
            } else {
                a[i] = v;
            }
        }
        return a;
    }

    public String getMessage() {
        return messageId() + " " + text(Locale.getDefault(), null);
    }

    public String getMessage(ClassLoader loader, String dateFormat) {
        DateFormat df = null;
        if (dateFormat != null) {
            try {
                df = new SimpleDateFormat(dateFormat);
            } catch (IllegalArgumentException e) {
                df = null;
            }
        }
        return getMessage(Locale.getDefault(), loader, df);
    }

    public String getMessage(Locale locale, ClassLoader loader, DateFormat dateFormat) {
        String s = messageId() + " " + text(locale, loader);
        // The time stamp is prefixed only when a format is given.
        if (dateFormat != null)
            s = dateFormat.format(new Date(timestamp)) + " " + s;
        return s;
    }

    public String toString() {
        return getMessage();
    }
}
