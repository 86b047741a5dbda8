package com.wm.util;

import java.util.Locale;

/**
 * A message of a resource bundle with its arguments, formatted when asked for, in the locale
 * asked for.
 */
public class LocalizedMessage implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private final LocalizedExceptionInfo info;
    private final String sourceId;

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceId)
    {
        this(bundleClass, bundleKey, sourceId, (Object[]) null);
    }

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceId, String arg)
    {
        this(bundleClass, bundleKey, sourceId, new Object[] { arg });
    }

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        // bundleClass must not be null; its name and loader locate the bundle.
        this.info = new LocalizedExceptionInfo(bundleClass.getName(), bundleKey, args, bundleClass.getClassLoader());
        this.sourceId = sourceId;
    }

    public LocalizedMessage(String bundleName, String bundleKey, Object[] args, ClassLoader loader)
    {
        this.info = new LocalizedExceptionInfo(bundleName, bundleKey, args, loader);
        // This form never has a source id.
        this.sourceId = null;
    }

    public String getBundleKey()
    {
        return info.getBundleKey();
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        // Formatted anew on each call, so each caller gets the text in its own locale. A source id
        // is added as " (id)", e.g. "Not found (orders:doc)".
        String text = info.format(locale);
        if (sourceId != null && sourceId.length() > 0)
            text = text + " (" + sourceId + ")";
        return text;
    }

    public String getMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String toString()
    {
        // In the default locale.
        return getLocalizedMessage();
    }
}
