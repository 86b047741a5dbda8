package com.wm.app.repov4;

/**
 * The repository server cannot be reached (not started, or closed); the operation may be tried
 * again.
 */
public class RepositoryConnFailedException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public RepositoryConnFailedException(String msg) {
        super(msg);
    }

    /**
     * The message given is kept; the cause's message is not used.
     */
    public RepositoryConnFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
