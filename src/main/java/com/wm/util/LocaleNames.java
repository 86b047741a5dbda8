package com.wm.util;

import com.zallador.g11n.text.AcceptLanguage;
import com.zallador.g11n.util.iContext;

/**
 * Locale names of HTTP requests.
 */
public class LocaleNames
{
    /**
     * The locale context of an Accept-Language header: its preferred language, or the user
     * default context when the header is absent or names no valid language.
     */
    public static iContext getIContext(String acceptLanguage)
    {
        // A blank or whitespace-only header is treated as absent.
        if (acceptLanguage == null || acceptLanguage.trim().length() == 0)
            return new iContext();
        try {
            return new iContext(AcceptLanguage.getLanguage(acceptLanguage));
        } catch (IllegalArgumentException e) {
            return new iContext();
        }
    }
}
