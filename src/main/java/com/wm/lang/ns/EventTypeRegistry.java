package com.wm.lang.ns;

import com.wm.util.Name;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps the event type names of publishable document types to the document types' names, so
 * an event received from a messaging provider finds its document type.
 */
public class EventTypeRegistry
{
    /**
     * One registry shared by every caller of current().
     */
    private static final EventTypeRegistry current = new EventTypeRegistry();

    private final Hashtable<Name, NSName> byEventType = new Hashtable<Name, NSName>();

    protected EventTypeRegistry()
    {
    }

    public static EventTypeRegistry current()
    {
        return current;
    }

    /** Registers a publishable record under its event type name. */
    public void register(NSRecord record)
    {
        if (record == null || record.getNSName() == null)
            return;
        EventDescription ed = record.getEventDescription();
        if (ed == null || ed.getBrokerEventTypeName() == null)
            return;
        // One document type per event type name: registering a second record under the same name
        // replaces the first.
        byEventType.put(ed.getBrokerEventTypeName(), record.getNSName());
    }

    /** Removes every event type name that maps to this record. */
    public void unregister(NSRecord record)
    {
        if (record == null || record.getNSName() == null)
            return;
        NSName n = record.getNSName();
        // Hashtable's own methods lock the table, so holding that lock keeps other threads from
        // changing it during the walk.
        synchronized (byEventType) {
            for (Enumeration<Name> e = byEventType.keys(); e.hasMoreElements();) {
                Name k = e.nextElement();
                if (n.equals(byEventType.get(k)))
                    byEventType.remove(k);
            }
        }
    }

    /** The document type registered for an event type name; null when none is. */
    public NSName resolve(Name eventTypeName)
    {
        return eventTypeName == null ? null : byEventType.get(eventTypeName);
    }

    public Enumeration<Name> getEventTypeNames()
    {
        // The enumeration runs over the live table, not a copy.
        return byEventType.keys();
    }
}
