package com.wm.util;

/**
 * A ServerException for input that fails validation.
 */
public class ValidationException extends ServerException
{
    private static final long serialVersionUID = 1L;

    public ValidationException(String msg)
    {
        super(msg);
    }

    public ValidationException(Throwable t)
    {
        super(t);
    }

    public ValidationException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public ValidationException(Class bundleClass, String bundleKey, String sourceId, String arg)
    {
        super(bundleClass, bundleKey, sourceId, arg);
    }

    public ValidationException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        super(bundleClass, bundleKey, sourceId, args);
    }
}
