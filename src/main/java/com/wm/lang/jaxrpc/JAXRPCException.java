package com.wm.lang.jaxrpc;

/**
 * A handler could not be registered or made.
 */
public class JAXRPCException extends Exception
{
    /**
     * Thrown by register for a missing name or handler, a wrong handler type, or a failed init.
     */
    public JAXRPCException(String msg)
    {
        super(msg);
    }

    public JAXRPCException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public JAXRPCException(Throwable cause)
    {
        super(cause);
    }
}
