package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nNamedObject: the older name of a durable
 * subscription (see nDurable), as returned by nChannel's named object calls.
 */
public class nNamedObject extends nDurable {

    nNamedObject(String name, boolean shared, boolean priorityEnabled, boolean persistent) {
        super(name, shared, priorityEnabled, persistent);
    }
}
