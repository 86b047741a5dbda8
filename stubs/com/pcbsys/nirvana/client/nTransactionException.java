package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nTransactionException, thrown by the in-process realm (see
 * LocalRealm) when a transaction cannot be made or committed.
 */
public class nTransactionException extends nBaseClientException {

    public nTransactionException(String msg) {
        super(msg);
    }
}
