package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nChannelNotFoundException, thrown by the in-process realm (see
 * LocalRealm) when no channel or queue of that name exists on the realm.
 */
public class nChannelNotFoundException extends nBaseClientException {

    public nChannelNotFoundException(String msg) {
        super(msg);
    }
}
