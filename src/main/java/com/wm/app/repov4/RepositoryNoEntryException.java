package com.wm.app.repov4;

/**
 * The entry or directory asked for does not exist.
 */
public class RepositoryNoEntryException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by get, getDirectory, update and delete. remove returns null instead.
     */
    public RepositoryNoEntryException(String msg) {
        super(msg);
    }
}
