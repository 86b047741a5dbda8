package com.wm.lang.xml;

import com.wm.util.LocalizedException;

/**
 * A document could not be read or built: it is not well formed, or a node is not where it
 * may be.
 */
public class WMDocumentException extends LocalizedException
{
    public WMDocumentException()
    {
        super();
    }

    public WMDocumentException(String msg)
    {
        super(msg);
    }

    public WMDocumentException(Throwable t)
    {
        super(t);
    }

    public WMDocumentException(String msg, Throwable t)
    {
        super(msg, t);
    }

    /**
     * The localized forms pass the bundle class, key and source id through unchanged, with one
     * argument or an array of them.
     */
    public WMDocumentException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public WMDocumentException(Class bundleClass, String bundleKey, String sourceId, String arg)
    {
        super(bundleClass, bundleKey, sourceId, arg);
    }

    public WMDocumentException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        super(bundleClass, bundleKey, sourceId, args);
    }
}
