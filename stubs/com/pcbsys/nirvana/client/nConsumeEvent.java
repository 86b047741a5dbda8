package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.base.nHeader;

/**
 * Stand-in for the messaging client library's nConsumeEvent: an event with properties, a body,
 * attributes and a header. The realm gives it an event id, channel name and timestamp when it is
 * published; an event received through a named object is acknowledged or rolled back.
 */
public class nConsumeEvent {

    private nEventProperties properties;
    private byte[] data;
    private long eventId = -1;
    private String channelName;
    private long timestamp;
    private boolean persistent;
    private long ttl;
    private byte[] subscriberName;
    private nHeader header = new nHeader();
    private nEventAttributes attributes = new nEventAttributes();
    LocalRealm.Sub owner;
    boolean taken;

    public nConsumeEvent(nEventProperties properties, byte[] data) {
        this.properties = properties;
        this.data = data;
    }

    public nEventProperties getProperties() {
        return properties;
    }

    public byte[] getEventData() {
        return data;
    }

    public long getEventID() {
        return eventId;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public nHeader getHeader() {
        return header;
    }

    public nEventAttributes getAttributes() {
        return attributes;
    }

    public boolean isPersistant() {
        return persistent;
    }

    public boolean isTransient() {
        return !persistent;
    }

    public void setPersistant(boolean persistent) {
        this.persistent = persistent;
    }

    /** Time to live in milliseconds; 0 means no limit. */
    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    public long getTTL() {
        return ttl;
    }

    /** Limits delivery to the named object of that name. */
    public void setSubscriberName(byte[] name) {
        this.subscriberName = name;
    }

    public byte[] getSubscriberName() {
        return subscriberName;
    }

    /** Removes the event from its named object; plain subscriptions need no acknowledgement. */
    /**
     * A synchronous receiver (the stand-in's JMS consumer) took the event: it stays unacknowledged
     * but no longer fills its subscriber's window, so the next one can be received.
     */
    public void taken() {
        LocalRealm.taken(this);
    }

    public void ack(boolean synchronous, boolean ackAll) throws NoSuchMethodException {
        LocalRealm.ack(this);
    }

    /** Gives the event back to its named object to be delivered again. */
    public void rollback(boolean redeliver, boolean includeThis) throws NoSuchMethodException {
        LocalRealm.rollback(this);
    }

    void stamp(long eid, String channel) {
        eventId = eid;
        channelName = channel;
        timestamp = System.currentTimeMillis();
        if (header.getTimestamp() == 0) {
            header.setTimestamp(timestamp);
        }
    }

    /** A copy for one subscriber, sharing the body, with its own header and properties. */
    nConsumeEvent copy() {
        nConsumeEvent c = newInstance();
        c.properties = properties == null ? null : properties.copy();
        c.data = data;
        c.eventId = eventId;
        c.channelName = channelName;
        c.timestamp = timestamp;
        c.persistent = persistent;
        c.ttl = ttl;
        c.subscriberName = subscriberName;
        c.header = header.copy();
        c.attributes = attributes.copy();
        return c;
    }

    nConsumeEvent newInstance() {
        return new nConsumeEvent(null, null);
    }
}
