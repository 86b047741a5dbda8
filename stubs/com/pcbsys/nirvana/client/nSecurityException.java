package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nSecurityException, thrown by the in-process realm (see
 * LocalRealm) when the session's user lacks the permission.
 */
public class nSecurityException extends nBaseClientException {

    public nSecurityException(String msg) {
        super(msg);
    }
}
