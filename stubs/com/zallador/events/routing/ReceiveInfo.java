package com.zallador.events.routing;

/**
 * Stand-in for the event library's ReceiveInfo: how an event reached a subscriber.
 */
public class ReceiveInfo {

    private final String messageId;
    private final int redeliveryCount;
    private final boolean reliable;

    ReceiveInfo(String messageId, int redeliveryCount, boolean reliable) {
        this.messageId = messageId;
        this.redeliveryCount = redeliveryCount;
        this.reliable = reliable;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getRedeliveryCount() {
        return redeliveryCount;
    }

    public boolean isRedelivered() {
        return redeliveryCount > 0;
    }

    /** False for event types with best effort delivery, whose events are not redelivered. */
    public boolean isReliable() {
        return reliable;
    }
}
