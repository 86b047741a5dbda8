package com.wm.lang.flow;

/**
 * FlowException.
 */
public class FlowException extends Exception {

    public FlowException() {
        super();
    }

    public FlowException(String msg) {
        super(msg);
    }

    public FlowException(Throwable cause) {
        super(cause);
    }
}
