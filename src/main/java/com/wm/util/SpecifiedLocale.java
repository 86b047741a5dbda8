package com.wm.util;

import java.util.Locale;

/**
 * An error whose message can be given in a locale the caller chooses.
 */
public interface SpecifiedLocale
{
    public String getLocalizedMessage(Locale locale);
}
