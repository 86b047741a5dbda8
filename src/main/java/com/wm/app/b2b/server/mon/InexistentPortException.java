/*
 * Signals an unknown port: the INEXISTENT_PORT message is formatted with the port string, which
 * getPortName also returns to callers.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * ILException exception for an inexistent port
 */
public class InexistentPortException extends InexistentResourceException
{
    String gPort;


    InexistentPortException( String portNumber )
    {
        super(ISMExceptionBundle.INEXISTENT_PORT, portNumber);
        gPort = portNumber;
    }

    public String getPortName()
    {
        return gPort;
    }
}
