package com.pcbsys.nirvana.base;

/**
 * Stand-in for the messaging client library's nHeader: the JMS style header of an event (ids as
 * bytes, delivery mode, expiry, priority, timestamp, message type) and the count of times the
 * realm has delivered it again.
 */
public class nHeader {

    private byte[] messageId;
    private byte[] correlationId;
    private byte[] destination;
    private byte[] replyToName;
    private boolean replyToQueue;
    private int deliveryMode;
    private long expiration;
    private int priority = 4;
    private int redeliveredCount;
    private long timestamp;
    private int messageType = -1;

    public byte[] getMessageId() {
        return messageId;
    }

    public void setMessageId(byte[] id) {
        messageId = id;
    }

    public byte[] getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(byte[] id) {
        correlationId = id;
    }

    public byte[] getDestination() {
        return destination;
    }

    public void setDestination(byte[] d) {
        destination = d;
    }

    public byte[] getReplyToName() {
        return replyToName;
    }

    public void setReplyToName(byte[] name) {
        replyToName = name;
    }

    /** Whether the reply-to destination is a queue rather than a channel. */
    public boolean isReplyToQueue() {
        return replyToQueue;
    }

    public void setReplyToQueue(boolean queue) {
        replyToQueue = queue;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(int mode) {
        deliveryMode = mode;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long e) {
        expiration = e;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public int getRedeliveredCount() {
        return redeliveredCount;
    }

    public void setRedeliveredCount(int count) {
        redeliveredCount = count;
    }

    public boolean isRedelivered() {
        return redeliveredCount > 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long t) {
        timestamp = t;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int type) {
        messageType = type;
    }

    public nHeader copy() {
        nHeader c = new nHeader();
        c.messageId = messageId;
        c.correlationId = correlationId;
        c.destination = destination;
        c.replyToName = replyToName;
        c.replyToQueue = replyToQueue;
        c.deliveryMode = deliveryMode;
        c.expiration = expiration;
        c.priority = priority;
        c.redeliveredCount = redeliveredCount;
        c.timestamp = timestamp;
        c.messageType = messageType;
        return c;
    }
}
