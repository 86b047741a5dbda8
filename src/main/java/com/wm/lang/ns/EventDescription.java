package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Name;

/**
 * What makes a document type publishable: the event type name on the messaging provider,
 * the connection alias it is published through, its storage type (0 volatile, 1 guaranteed)
 * and time to live, and the envelope fields that carry the event's id and time.
 */
public class EventDescription implements java.io.Serializable, Cloneable
{
    /**
     * Kept fixed so stored instances still read back after the class changes.
     */
    private static final long serialVersionUID = 1L;

    public static final int STORAGE_VOLATILE = 0;
    public static final int STORAGE_GUARANTEED = 1;

    private Name brokerEventTypeName;
    private String connectionAliasName;
    /**
     * Guaranteed by default; create(IData) falls back to the same value when storageType is
     * missing.
     */
    private int storageType = STORAGE_GUARANTEED;
    private int timeToLive;
    private String eventId = "uuid";
    private String eventTime = "recvTime";

    public EventDescription()
    {
    }

    public EventDescription(Name eventTypeName, String aliasName)
    {
        brokerEventTypeName = eventTypeName;
        connectionAliasName = aliasName;
    }

    /** An event description from its IData form (see getAsData); null for null. */
    public static EventDescription create(IData d)
    {
        if (d == null)
            return null;
        EventDescription ed = new EventDescription();
        String n = NSNode.getString(d, "brokerEventTypeName");
        ed.brokerEventTypeName = n == null ? null : Name.create(n);
        ed.connectionAliasName = NSNode.getString(d, "connectionAliasName");
        ed.storageType = NSNode.getInt(d, "storageType", STORAGE_GUARANTEED);
        ed.timeToLive = NSNode.getInt(d, "timeToLive", 0);
        String id = NSNode.getString(d, "eventId");
        // Only a value that is present replaces the "uuid" default, so eventId is never null here.
        if (id != null)
            ed.eventId = id;
        String tm = NSNode.getString(d, "eventTime");
        if (tm != null)
            ed.eventTime = tm;
        return ed;
    }

    /** A new event description for an event type, published through the default alias. */
    public static EventDescription create(Name eventTypeName, int timeToLive, int storageType)
    {
        // The cast marks null as the alias argument.
        return create((String) null, eventTypeName, timeToLive, storageType);
    }

    /** A new event description for an event type published through an alias. */
    public static EventDescription create(String aliasName, Name eventTypeName, int timeToLive, int storageType)
    {
        EventDescription ed = new EventDescription(eventTypeName, aliasName);
        ed.timeToLive = timeToLive;
        ed.storageType = storageType;
        return ed;
    }

    public Object clone()
    {
        try {
            // A field-by-field copy: the clone shares the event type Name with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Missing name or alias leaves its key out, which create(IData) reads back as null.
        if (brokerEventTypeName != null)
            c.insertAfter("brokerEventTypeName", brokerEventTypeName.toString());
        if (connectionAliasName != null)
            c.insertAfter("connectionAliasName", connectionAliasName);
        // Written as decimal strings, e.g. storage type 1 as "1"; create(IData) parses them back
        // as ints.
        c.insertAfter("storageType", Integer.toString(storageType));
        c.insertAfter("timeToLive", Integer.toString(timeToLive));
        // Never null, since only non-null values replace the defaults, so both keys are always
        // written.
        c.insertAfter("eventId", eventId);
        c.insertAfter("eventTime", eventTime);
        c.destroy();
        return d;
    }

    public Name getBrokerEventTypeName()
    {
        return brokerEventTypeName;
    }

    public void setBrokerEventTypeName(Name n)
    {
        brokerEventTypeName = n;
    }

    public String getConnectionAliasName()
    {
        return connectionAliasName;
    }

    public void setConnectionAliasName(String n)
    {
        connectionAliasName = n;
    }

    public int getStorageType()
    {
        return storageType;
    }

    public void setStorageType(int t)
    {
        storageType = t;
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(int ttl)
    {
        timeToLive = ttl;
    }

    /** The envelope field that carries the event's id. */
    public String getEventId()
    {
        return eventId;
    }

    /** The envelope field that carries the event's time. */
    public String getEventTime()
    {
        return eventTime;
    }
}
