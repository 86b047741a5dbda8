/*
 * Signals an unknown service by formatting the INEXISTENT_SERVICE message with its name, and keeps
 * that name so getServiceName can report it.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * ILException exception for an inexistent service
 */
public class InexistentServiceException extends InexistentResourceException
{
    String gServiceName;


    InexistentServiceException( String serviceName )
    {
        super(ISMExceptionBundle.INEXISTENT_SERVICE, serviceName);
        gServiceName = serviceName;
    }

    public String getServiceName()
    {
        return gServiceName;
    }
}
