package com.wm.app.b2b.server.jms;

/**
 * The kind of a JMS destination: a queue (point-to-point) or a topic (publish-subscribe).
 */
public enum Mode {
    QUEUE, TOPIC;

    /** 0 for a queue, 1 for a topic, as the destination types of the aliases. */
    public int getDestinationType() {
        return this == QUEUE ? 0 : 1;
    }

    public static Mode fromDestinationType(int type) {
        // Any type other than 0 maps to TOPIC, so the two methods only round-trip for 0 and 1.
        return type == 0 ? QUEUE : TOPIC;
    }
}
