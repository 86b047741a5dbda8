package com.wm.app.b2b.server.mon;

import java.util.Locale;

/**
 * A class representing a localized string
 *
 * Localized strings have a locale and a value
 */
public class LString
{
    Locale gLocale;
    String gValue;

    /**
     * The value starts out null, so toString returns null rather than an empty string.
     */
    public LString()
    {
        super();

        gValue = null;
        gLocale = Util.getLocale();
    }

    /**
     * Create a localized string with the current locale
     */
    public LString(String value)
    {
        this();
        gValue = value;
    }

    /**
     * Create a localized string from a resource bundle entry
     */
    public LString(String bundleId, String bundleKey)
    {
        super();

        // The locale is fixed when the object is built; a later change to Util's locale does not
        // affect this string.
        gLocale = Util.getLocale();
        gValue = Util.getStringFromBundle(bundleId, bundleKey);
    }

    public LString(String bundleId, String bundleKey, Locale locale)
    {
        super();

        gLocale = locale;
        gValue = Util.getStringFromBundle(bundleId, bundleKey, locale);
    }

    /**
     * Both arguments are stored as given, with no fallback to the current locale.
     */
    public LString(String value, Locale locale)
    {
        super();

        gValue = value;
        gLocale = locale;
    }

    public Locale getLocale()
    {
        return gLocale;
    }
    public void setLocale( Locale newValue )
    {
        gLocale = newValue;
    }

    public String getValue()
    {
        return gValue;
    }
    public void setValue( String newValue )
    {
        gValue = newValue;
    }

    public String toString()
    {
        return gValue;
    }    
}
