package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nNameDoesNotExistException, thrown by the in-process realm (see
 * LocalRealm) when no named object of that name exists on the channel.
 */
public class nNameDoesNotExistException extends nBaseClientException {

    public nNameDoesNotExistException(String msg) {
        super(msg);
    }
}
