package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nEventAttributes; only the priority (0-9) is kept.
 */
public class nEventAttributes {

    private byte priority = 4;

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getPriority() {
        return priority;
    }

    nEventAttributes copy() {
        nEventAttributes c = new nEventAttributes();
        c.priority = priority;
        return c;
    }
}
