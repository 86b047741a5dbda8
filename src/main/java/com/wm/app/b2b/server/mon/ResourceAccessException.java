/*
 * Access-denied error: formats the ACCESS_DENIED message from ISMExceptionBundle in the current
 * locale, with the refused object, such as a resource or service name, as its single argument.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * ILException exception for a resource access exception.
 */
public class ResourceAccessException extends ISMException
{
    ResourceAccessException( Object obj )
	{
        super("com.wm.app.b2b.server.mon.resources.ISMExceptionBundle",
              ISMExceptionBundle.ACCESS_DENIED,
              Util.getLocale(),
              new Object[]{ obj });                  //partcipating object
    }
}
