/*
 * Exception for cache store failures that carries its own message and flags telling whether the
 * store can be restarted and whether the error is fatal.
 */
package com.wm.app.b2b.server.ostore;

/**
 * A problem occurred with the cache store.
 */
public class OStoreException extends Exception
{
    /**
     * Package-visible so subclasses can set it; getMessage returns this field, not the message
     * held by Exception.
     */
    String msg;
    private final boolean canRestart;
    private final boolean isFatal;

    
    /**
     * Leaves msg null and both flags false.
     */
    public OStoreException()
    {
    	canRestart = false;
    	isFatal = false;
    }

    public OStoreException(String msg)
    {
        this(msg, false, false);
    }
    public OStoreException(String msg, boolean canRestart)
    {
        this(msg, canRestart, false);
    }
    public OStoreException(String msg, boolean canRestart, boolean isFatal)
    {
    	super(msg);
        this.msg = msg;
        this.canRestart = canRestart;
        this.isFatal = isFatal;
    }
    public String getMessage()
    {
        return msg;
    }

    public boolean getRestartable()
    {
    	return canRestart;
    }
    
    public boolean getFatal()
    {
    	return isFatal;
    }
    
}
