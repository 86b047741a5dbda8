package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nIllegalArgumentException, thrown by the in-process realm (see
 * LocalRealm) when an argument is not acceptable.
 */
public class nIllegalArgumentException extends nBaseClientException {

    public nIllegalArgumentException(String msg) {
        super(msg);
    }
}
