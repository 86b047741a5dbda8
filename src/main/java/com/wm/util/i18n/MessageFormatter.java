package com.wm.util.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Fills message patterns in java.text.MessageFormat syntax. The static forms take the pattern
 * itself; an instance looks the pattern up in its bundle under the key "facility.number", the
 * form the message bundles use.
 */
public class MessageFormatter {

    private final ResourceBundle _bundle;

    public MessageFormatter(ResourceBundle bundle) {
        this._bundle = bundle;
    }

    /**
     * Looks up "facility.key" and fills in the arguments. A missing key gives the key itself
     * followed by the arguments, so the information is not lost.
     */
    public String format(int facility, int key, Object[] args) {
        // Facility 12 and key 7 give the key "12.7".
        String id = facility + "." + key;
        String pattern;
        try {
            pattern = this._bundle.getString(id);
        } catch (MissingResourceException e) {
            // For a missing 12.7 with arguments a and 5 this returns "[12.7] a 5".
            StringBuilder sb = new StringBuilder("[").append(id).append(']');
            if (args != null) {
                for (int i = 0; i < args.length; i++)
                    sb.append(' ').append(args[i]);
            }
            return sb.toString();
        }
        return format(pattern, args);
    }

    /** Applies the pattern with no arguments, so quoting such as '' is resolved. */
    public static String format(String pattern) {
        // The cast makes the varargs call pass null itself, not an array holding one null.
        return format(pattern, (Object[]) null);
    }

    /** Applies the pattern; text that is not a valid pattern comes back unchanged. */
    public static String format(String pattern, Object... args) {
        if (pattern == null)
            return null;
        try {
            // Null arguments become an empty array; placeholders such as {0} then stay in the text
            // as written.
            return MessageFormat.format(pattern, args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern, such as an unclosed brace, throws here; the raw text is
            // returned instead.
            return pattern;
        }
    }
}
