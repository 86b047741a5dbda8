package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nDurable: a named durable subscription on a
 * channel, which keeps the channel's events until its subscribers acknowledge them.
 */
public class nDurable {

    private final String name;
    private final boolean shared;
    private final boolean priorityEnabled;
    private final boolean persistent;

    nDurable(String name, boolean shared, boolean priorityEnabled, boolean persistent) {
        this.name = name;
        this.shared = shared;
        this.priorityEnabled = priorityEnabled;
        this.persistent = persistent;
    }

    public String getName() {
        return name;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isPriorityEnabled() {
        return priorityEnabled;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
