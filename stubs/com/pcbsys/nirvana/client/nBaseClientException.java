package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nBaseClientException: the checked exception every
 * client call on the in-process realm (see LocalRealm) may throw.
 */
public class nBaseClientException extends Exception {

    public nBaseClientException(String msg) {
        super(msg);
    }
}
