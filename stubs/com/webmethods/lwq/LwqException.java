package com.webmethods.lwq;

/**
 * Stand-in for the local queue library's LwqException: any failure of the file based queue store
 * (see QueueStore), such as an unknown, full or suspended queue or a file that cannot be written.
 */
public class LwqException extends Exception {

    public LwqException(String msg) {
        super(msg);
    }

    public LwqException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
