package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nSessionAlreadyInitialisedException, thrown by the in-process realm (see
 * LocalRealm) when init is called on a session that is already connected.
 */
public class nSessionAlreadyInitialisedException extends nBaseClientException {

    public nSessionAlreadyInitialisedException(String msg) {
        super(msg);
    }
}
