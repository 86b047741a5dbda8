package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nTransactionAttributes: the channel a transaction
 * publishes to and its timeout in milliseconds.
 */
public class nTransactionAttributes {

    final nChannel channel;
    final long timeout;

    public nTransactionAttributes(nChannel channel, long timeout) throws nTransactionException {
        if (channel == null) {
            throw new nTransactionException("A transaction needs a channel");
        }
        this.channel = channel;
        this.timeout = timeout;
    }
}
