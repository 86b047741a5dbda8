/*
 * Signals a security-constraint violation as a ServerException. Each constructor forwards its
 * arguments (nothing, a cause, a message, or a resource-bundle key with source and substitutions)
 * to the matching superclass constructor. It then sets severity 1, so every instance carries that
 * severity.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Access Exceptions represent violations of security constraints, either in the
 * ability to access or manipulate an asset or a resource.
 *
 */
public class AccessException extends ServerException
{

    private static final long serialVersionUID = 1L;

    public AccessException()
    {
        // Set after the superclass constructor runs, so it overrides any severity that constructor
        // assigned.
        this.setSeverity(1);
    }

    public AccessException(Throwable t)
    {
        super(t);
        this.setSeverity(1);
    }

    public AccessException(String msg)
    {
        super(msg);
        this.setSeverity(1);
    }

    public AccessException(Class bundleClass, String bundleKey,
            String sourceId, String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
        this.setSeverity(1);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
        this.setSeverity(1);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceId,
            Object subs[])
    {
        super(bundleClass, bundleKey, sourceId, subs);
        this.setSeverity(1);
    }
}
