package com.wm.util;

import java.util.Locale;

/**
 * The localizable part of an exception kept apart from it: a bundle class name, a key and the
 * arguments, formatted on request in a locale.
 */
public class LocalizedExceptionInfo implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String bundleKey;
    private final Object[] args;
    /**
     * Not serialized; after deserialization the bundle is looked up without a loader.
     */
    private final transient ClassLoader loader;

    public LocalizedExceptionInfo(String bundleName, String bundleKey, Object[] args, ClassLoader loader)
    {
        this.bundleName = bundleName;
        this.bundleKey = bundleKey;
        this.args = args;
        this.loader = loader;
    }

    public LocalizedExceptionInfo(String bundleName, String bundleKey, Object arg, ClassLoader loader)
    {
        // A single argument, even null, becomes a one-element array, so a missing key shows "key:
        // null".
        this(bundleName, bundleKey, new Object[] { arg }, loader);
    }

    public String getBundleName()
    {
        return bundleName;
    }

    public String getBundleKey()
    {
        return bundleKey;
    }

    public Object[] getArgs()
    {
        return args;
    }

    public String format()
    {
        return format(Locale.getDefault());
    }

    public String format(Locale locale)
    {
        return LocalizedException.format(bundleName, loader, bundleKey, args, locale);
    }
}
