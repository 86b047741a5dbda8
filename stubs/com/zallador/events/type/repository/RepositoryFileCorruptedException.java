package com.zallador.events.type.repository;

/**
 * Stand-in for the event library's RepositoryFileCorruptedException: a stored event type cannot
 * be read back; the cause tells why.
 */
public class RepositoryFileCorruptedException extends RepositoryException {

    public RepositoryFileCorruptedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
