/*
 * Signals that cache store garbage collection is running and the caller should retry later.
 */
package com.wm.app.b2b.server.ostore;

/**
 * Garbage collection of the cache store is in progress.
 */
public class OStoreGCException extends OStoreException
{
    private static String stockMsg =
        "Garbage collection in progress - please retry later.";

    public OStoreGCException()
    {
    }

    public OStoreGCException(String msg)
    {
        super(msg);
        this.msg = msg;
    }

    public String getMessage()
    {
        // With message "x" this gives the stock text followed by " (x)"; with no message, the
        // stock text alone.
        return msg == null ? stockMsg : stockMsg + " (" + msg + ")";
    }
}
