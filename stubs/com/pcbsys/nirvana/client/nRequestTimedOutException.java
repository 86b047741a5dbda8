package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nRequestTimedOutException, thrown by the in-process realm (see
 * LocalRealm) when a request got no answer in time.
 */
public class nRequestTimedOutException extends nBaseClientException {

    public nRequestTimedOutException(String msg) {
        super(msg);
    }
}
