package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nChannelAlreadyExistsException, thrown by the in-process realm (see
 * LocalRealm) when a channel or queue of that name already exists.
 */
public class nChannelAlreadyExistsException extends nBaseClientException {

    public nChannelAlreadyExistsException(String msg) {
        super(msg);
    }
}
