package com.wm.app.b2b.server.invoke;

/**
 * Thrown when the hot deployment process fails in some way.
 */

public class HotDeploymentException extends Exception {
    /**
     * Constructor.
     * @param s String
     */
    public HotDeploymentException(String s) {
        // Only a message is carried; the callers build it from the message bundle.
        super(s);
    }
}
