package com.wm.data;

/**
 * Thrown when an operation on an IData container fails.
 */
public class DataException extends Exception
{
    public DataException()
    {
        super();
    }

    public DataException(String msg)
    {
        super(msg);
    }

    public DataException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public DataException(Throwable cause)
    {
        super(cause);
    }
}
