package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nUnknownRemoteRealmException, thrown by the in-process realm (see
 * LocalRealm) when a channel name points to a realm that is not known.
 */
public class nUnknownRemoteRealmException extends nBaseClientException {

    public nUnknownRemoteRealmException(String msg) {
        super(msg);
    }
}
