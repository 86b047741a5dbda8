package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nRealmUnreachableException, thrown by the in-process realm (see
 * LocalRealm) when the realm cannot be reached.
 */
public class nRealmUnreachableException extends nBaseClientException {

    public nRealmUnreachableException(String msg) {
        super(msg);
    }
}
