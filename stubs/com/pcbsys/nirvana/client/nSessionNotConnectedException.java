package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nSessionNotConnectedException, thrown by the in-process realm (see
 * LocalRealm) when the session is closed or not yet initialised.
 */
public class nSessionNotConnectedException extends nBaseClientException {

    public nSessionNotConnectedException(String msg) {
        super(msg);
    }
}
