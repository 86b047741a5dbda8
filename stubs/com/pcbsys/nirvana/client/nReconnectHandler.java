package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nReconnectHandler: told when a session loses and
 * regains its realm, and asked whether to keep trying.
 */
public interface nReconnectHandler {

    void disconnected(nSession session);

    void reconnected(nSession session);

    boolean tryAgain(nSession session);
}
