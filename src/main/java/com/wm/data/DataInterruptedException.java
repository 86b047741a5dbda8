package com.wm.data;

/**
 * Thrown when a thread waiting on an IData container is interrupted.
 */
public class DataInterruptedException extends DataException
{
    public DataInterruptedException()
    {
        super();
    }

    public DataInterruptedException(String msg)
    {
        super(msg);
    }

    /**
     * As with DataException, the message is the cause's toString, or null without a cause.
     */
    public DataInterruptedException(Throwable cause)
    {
        super(cause);
    }
}
