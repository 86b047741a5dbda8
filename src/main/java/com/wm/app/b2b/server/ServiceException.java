package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Thrown by a service, or by the server on its behalf, when the service cannot complete. The
 * invoke chain passes it to the caller unchanged; other failures are wrapped in an
 * InvokeException.
 */
public class ServiceException extends ServerException
{

    /**
     * Kept fixed so serialized instances stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public ServiceException()
    {
        super();
    }

    public ServiceException(String msg)
    {
        super(msg);
    }

    /**
     * Carries another failure as a ServiceException, so the invoke chain passes it on unchanged.
     */
    public ServiceException(Throwable t)
    {
        super(t);
    }

    public ServiceException(Class bundleClass, String bundleKey)
    {
        // Same as the three-argument form, with an empty source id.
        super(bundleClass, bundleKey, "");
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId,
            String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId,
            Object subs[])
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId,
            Throwable t, Object subs[])
    {
        super(bundleClass, bundleKey, sourceId, t, subs);
    }
}
