package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nAsyncExceptionListener: receives errors raised
 * outside any call, such as a failed delivery to a subscriber.
 */
public interface nAsyncExceptionListener {

    void handleException(nBaseClientException ex);
}
