package com.zallador.g11n.util;

import java.util.Locale;

/**
 * Stand-in for the globalization library's Java locale conversions.
 */
public final class JavaLocale
{
    private JavaLocale()
    {
    }

    /** @return the context of the locale; the user default for null */
    public static iContext toIContext(Locale locale)
    {
        return new iContext(locale);
    }
}
