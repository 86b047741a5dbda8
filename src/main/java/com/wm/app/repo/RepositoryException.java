package com.wm.app.repo;

/**
 * A repository context operation failed.
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryException(String msg) {
        super(msg);
    }

    public RepositoryException(Throwable cause) {
        // The cause's message becomes this message; a null cause leaves the message null and no
        // cause.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
