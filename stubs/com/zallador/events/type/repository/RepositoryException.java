package com.zallador.events.type.repository;

import com.zallador.events.common.EventException;

/**
 * Stand-in for the event library's RepositoryException, thrown by the type repositories.
 */
public class RepositoryException extends EventException {

    public RepositoryException(String msg) {
        super(msg);
    }

    public RepositoryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
