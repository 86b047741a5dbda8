package com.wm.lang.widl;

/**
 * A query over an XML tree could not be made or run: the query is not well formed, or its
 * language is not known.
 */
public class WattException extends Exception
{
    public WattException()
    {
        super();
    }

    public WattException(String msg)
    {
        super(msg);
    }

    public WattException(Throwable cause)
    {
        // Throwable takes the message from cause.toString() here.
        super(cause);
    }

    public WattException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
