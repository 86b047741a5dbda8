package com.wm.app.b2b.server;

/**
 * Thrown when a service name that a client or a trigger asks for is not in the namespace.
 * The HTTP handlers answer it with 404 (or 403 for the message protocol).
 */
public class UnknownServiceException extends ServiceException
{

    /**
     * Kept fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public UnknownServiceException(String msg)
    {
        super(msg);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceId,
            String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }
}
