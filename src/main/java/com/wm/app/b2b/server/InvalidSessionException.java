package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/** 
 * An exception thrown when an existing session ID (either from a
 * HTTP cookie or url) looks valid but no longer exists on the server
 * for whatever reason (e.g. server restart, lazy client, etc...).
 */
public class InvalidSessionException extends ServerException {
    /** no detail message */
    public InvalidSessionException() { }
    /** detail message provided */
    public InvalidSessionException(String s) { super(s); }
}
