package com.wm.util;

/**
 * A LocalizedException raised by the server's own services and subsystems.
 */
public class ServerException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    /** 0 for an ordinary error; 1 raises an alarm. */
    private int severity = 0;

    public ServerException()
    {
        super();
    }

    public ServerException(String msg)
    {
        super(msg);
    }

    public ServerException(Throwable t)
    {
        super(t);
    }

    public ServerException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, String arg)
    {
        super(bundleClass, bundleKey, sourceId, arg);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        super(bundleClass, bundleKey, sourceId, args);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, Throwable t)
    {
        super(bundleClass, bundleKey, sourceId, t);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] args)
    {
        super(bundleClass, bundleKey, sourceId, t, args);
    }

    public int getSeverity()
    {
        return severity;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
    }
}
