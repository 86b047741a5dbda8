package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nEventListener: a channel subscriber, given each
 * event on the subscribing session's delivery thread.
 */
public interface nEventListener {

    void go(nConsumeEvent event);
}
