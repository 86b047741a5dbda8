package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nConstants: client-wide settings.
 */
public class nConstants {

    private static long eventWait = 60000;

    /** Milliseconds a client waits for the realm to answer a request. */
    public static long getEVENTWAIT() {
        return eventWait;
    }
}
