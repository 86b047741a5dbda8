package com.wm.app.b2b.server.cluster;

import com.wm.util.ServerException;

/**
 * CMException is a subclass of ServerException that is used to
 * define and throw exceptions associated with the Cluster Manager 
 */
public class CMException extends ServerException
{
    /** serialVersion UID for this class. */
    static final long serialVersionUID = 1L;
	
    /**
     * Create a CMException object from the specified string.
     * @param msg The message text
     */
    public CMException(String msg)
    {
        // Every cluster manager exception carries severity 1, whichever constructor built it.
        super(msg);
        setSeverity(1);
    }
 
    /**
     * Create a CMException object from the specified exception
     * @param ex An exception object
     */
    public CMException(Exception ex)
    {
        super(ex.toString());
        // Only the text of ex is kept as the message, so its stack trace is copied over to point
        // at the original failure instead of this constructor.
        setStackTrace(ex.getStackTrace());
        setSeverity(1);
    }
}
