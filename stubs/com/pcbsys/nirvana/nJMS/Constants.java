package com.pcbsys.nirvana.nJMS;

/**
 * Stand-in for the messaging client library's JMS Constants: client-wide JMS settings.
 */
public class Constants {

    private static volatile boolean enableSharedDurable;

    /** Lets several consumers share one durable subscription (see SessionImpl). */
    public static void setEnableSharedDurable(boolean enable) {
        enableSharedDurable = enable;
    }

    static boolean isEnableSharedDurable() {
        return enableSharedDurable;
    }
}
