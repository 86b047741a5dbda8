package com.zallador.is.metadata.resources;

import com.wm.app.b2b.server.InvokeState;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * APStrings provides access to the localized string resources.
 */
public class APStrings
{

    /**
     * Loaded by fully qualified name, so renaming or moving APStringsBundle breaks lookup at
     * runtime with MissingResourceException.
     */
    public static ResourceBundle getBundle()
    {
        Locale locale = getServerLocale();

        return ResourceBundle.getBundle("com.zallador.is.metadata.resources.APStringsBundle", locale);
    }

    /**
     * Key must exist in the bundle, or getString throws MissingResourceException. The text passes
     * through MessageFormat, so a single quote in it is treated as quoting and must be doubled.
     */
    public static String get(final String key, final String... params)
    {
        final ResourceBundle resBundle = getBundle();
        final String rawstr = resBundle.getString(key);
        return MessageFormat.format(rawstr, (Object[]) params);
    }

    /**
     * Prefers the locale of the current IS invocation. Outside an invocation, or if looking up the
     * state throws, falls back to the JVM default.
     */
    public static Locale getServerLocale()
    {
        try
        {
            final InvokeState invState = InvokeState.getCurrentState();
            if (invState != null)
            {
                // use the locale as set by IS core
                return InvokeState.getCurrentLocale();
            }
        }
        catch (final RuntimeException rex)
        {
            // no invoke state available: fall back to the default locale
            return Locale.getDefault();
        }

        return Locale.getDefault();
    }

}
