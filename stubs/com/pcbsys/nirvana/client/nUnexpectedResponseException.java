package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nUnexpectedResponseException, thrown by the in-process realm (see
 * LocalRealm) when the realm cannot do what was asked in the form asked.
 */
public class nUnexpectedResponseException extends nBaseClientException {

    public nUnexpectedResponseException(String msg) {
        super(msg);
    }
}
