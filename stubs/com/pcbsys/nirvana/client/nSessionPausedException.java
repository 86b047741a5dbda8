package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nSessionPausedException, thrown by the in-process realm (see
 * LocalRealm) when the session is paused.
 */
public class nSessionPausedException extends nBaseClientException {

    public nSessionPausedException(String msg) {
        super(msg);
    }
}
