package com.wm.app.b2b.server;

/**
 * Wraps any failure of a service invoke that is not itself a ServerException or an
 * ISRuntimeException; the invoke manager throws the wrapped cause in its place.
 */
public class InvokeException extends ServiceException
{

    /**
     * Fixed so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public InvokeException(Throwable t)
    {
        super(t);
    }
}
