package com.wm.app.b2b.server;

/**
 * Thrown when a service cannot be set up or registered: a missing class or method, a missing
 * flow.xml, a name already in use.
 */
public class ServiceSetupException extends ServiceException
{

    /**
     * Kept fixed so serialized instances stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public ServiceSetupException(String msg)
    {
        super(msg);
    }

    /**
     * Carries the failure that stopped the setup. As a ServiceException, it passes through the
     * invoke chain unchanged.
     */
    public ServiceSetupException(Throwable t)
    {
        super(t);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceId,
            String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceId,
            Object subs[])
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
