package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nIllegalChannelMode, thrown by the in-process realm (see
 * LocalRealm) when the channel's mode does not allow the operation.
 */
public class nIllegalChannelMode extends nBaseClientException {

    public nIllegalChannelMode(String msg) {
        super(msg);
    }
}
