package com.wm.lang.widl;

/**
 * WattException.
 */
public class WattException extends Exception {

    public WattException() {
        super();
    }

    public WattException(String msg) {
        super(msg);
    }

    public WattException(Throwable cause) {
        super(cause);
    }
}
