package com.wm.app.repov4;

/**
 * A repository operation failed.
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryException(String msg) {
        super(msg);
    }

    public RepositoryException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public RepositoryException(Throwable cause) {
        // The cause's message becomes this message; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
