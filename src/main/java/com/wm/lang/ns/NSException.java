package com.wm.lang.ns;

import com.wm.util.LocalizedException;

/**
 * A failure in the namespace: a bad name or path, a node that cannot be stored or found.
 */
public class NSException extends LocalizedException
{
    public NSException()
    {
        super();
    }

    public NSException(String msg)
    {
        super(msg);
    }

    public NSException(Throwable t)
    {
        super(t);
    }

    /**
     * The bundle class, key and source id go on to LocalizedException, which builds the localized
     * message from them.
     */
    public NSException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceId, String arg)
    {
        super(bundleClass, bundleKey, sourceId, arg);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        super(bundleClass, bundleKey, sourceId, args);
    }
}
