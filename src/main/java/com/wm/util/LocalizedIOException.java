package com.wm.util;

import java.io.IOException;
import java.util.Locale;

/**
 * An IOException whose text is a message of a resource bundle, like LocalizedException.
 */
public class LocalizedIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final LocalizedExceptionInfo info;
    private final String sourceId;

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceId)
    {
        this(bundleClass, bundleKey, sourceId, (Object[]) null);
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        // The stored detail is the key, but getMessage below replaces it with the formatted text.
        super(bundleKey);
        // bundleClass must not be null; its name and loader locate the bundle.
        this.info = new LocalizedExceptionInfo(bundleClass.getName(), bundleKey, args, bundleClass.getClassLoader());
        this.sourceId = sourceId;
    }

    public LocalizedExceptionInfo getInfo()
    {
        return info;
    }

    public String getMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        // Unlike LocalizedException, no cause text is appended.
        String text = info.format(locale);
        if (sourceId != null && sourceId.length() > 0)
            text = text + " (" + sourceId + ")";
        return text;
    }
}
