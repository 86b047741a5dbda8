package com.wm.app.log;

/**
 * Thrown when a journal log manager cannot be made or set up.
 */
public class JournalLogException extends Exception {

    private static final long serialVersionUID = 1L;

    public JournalLogException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public JournalLogException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
