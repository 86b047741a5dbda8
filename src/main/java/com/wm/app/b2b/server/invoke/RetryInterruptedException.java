/*
 * Thrown by the invoke retry loop to stop retrying during server shutdown.
 */
package com.wm.app.b2b.server.invoke;

public class RetryInterruptedException extends Exception {
    
    public RetryInterruptedException(String cause) {
        super(cause);
    }
}
