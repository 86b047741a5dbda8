package com.wm.util.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The subscribers of one event type, in the order they subscribed. Subclasses decide how
 * sendEvent delivers an event to them (on the caller's thread or in a pool). The persistent
 * subscribers are saved by getIData, each with its class name, and rebuilt by setIData.
 */
public abstract class EventQueue implements IDataPortable {

    /**
     * Keeps subscription order; every change happens under synchronized on this Vector.
     */
    private final Vector _subscribers = new Vector();

    public EventQueue() {
    }

    /** Delivers the event to the subscribers. */
    public abstract void sendEvent(Event event);

    /** A subscriber already in the queue is not added again, so it gets each event once. */
    public void subscribe(EventSubscriber subscriber) {
        synchronized (this._subscribers) {
            // Null is ignored; an existing subscriber is found through equals.
            if (subscriber != null && !this._subscribers.contains(subscriber))
                this._subscribers.addElement(subscriber);
        }
    }

    /** Removes every subscriber with the given ID. */
    public void unsubscribe(int id) {
        synchronized (this._subscribers) {
            // Walks backwards so removing an element does not skip the one after it.
            for (int i = this._subscribers.size() - 1; i >= 0; i--) {
                if (((EventSubscriber) this._subscribers.elementAt(i)).getID() == id)
                    this._subscribers.removeElementAt(i);
            }
        }
    }

    public void enableSubscriber(int id, boolean enable) {
        synchronized (this._subscribers) {
            for (int i = 0; i < this._subscribers.size(); i++) {
                EventSubscriber es = (EventSubscriber) this._subscribers.elementAt(i);
                if (es.getID() == id)
                    es.enable(enable);
            }
        }
    }

    /** A snapshot of the subscribers, so delivery is not disturbed by later changes. */
    public Enumeration getSubscribers() {
        synchronized (this._subscribers) {
            // Cloned under the lock, so later subscribe and unsubscribe calls do not affect the
            // enumeration.
            return ((Vector) this._subscribers.clone()).elements();
        }
    }

    public int getSubscriberCount() {
        // Read without the queue's lock; the count may be out of date as soon as it is returned.
        return this._subscribers.size();
    }

    public IData getIData() {
        ArrayList list = new ArrayList();
        synchronized (this._subscribers) {
            for (int i = 0; i < this._subscribers.size(); i++) {
                EventSubscriber es = (EventSubscriber) this._subscribers.elementAt(i);
                // Subscribers marked non-persistent are left out of the saved form.
                if (!es.isPersist())
                    continue;
                IData sub = IDataFactory.create();
                IDataCursor sc = sub.getCursor();
                // setIData loads this class by name, so it needs a public no-argument constructor.
                sc.insertAfter("class", es.getClass().getName());
                sc.insertAfter("data", es.getIData());
                sc.destroy();
                list.add(sub);
            }
        }
        IData idata = IDataFactory.create();
        IDataCursor idc = idata.getCursor();
        // Always present; an empty array when no subscriber persists.
        idc.insertAfter("subscribers", (IData[]) list.toArray(new IData[list.size()]));
        idc.destroy();
        return idata;
    }

    /** Rebuilds the subscribers; one whose class cannot be loaded or built is left out. */
    public void setIData(IData idata) {
        IDataCursor idc = idata.getCursor();
        Object subs = idc.first("subscribers") ? idc.getValue() : null;
        idc.destroy();
        // A missing or non-array value leaves the current subscribers as they are.
        if (!(subs instanceof Object[]))
            return;
        synchronized (this._subscribers) {
            // Otherwise every current subscriber is replaced, the non-persistent ones included.
            this._subscribers.removeAllElements();
            Object[] arr = (Object[]) subs;
            for (int i = 0; i < arr.length; i++) {
                if (!(arr[i] instanceof IData))
                    continue;
                IDataCursor sc = ((IData) arr[i]).getCursor();
                // A missing class name gives null, and Class.forName then throws, so the entry is
                // dropped.
                String cls = sc.first("class") ? (String) sc.getValue() : null;
                Object data = sc.first("data") ? sc.getValue() : null;
                sc.destroy();
                try {
                    EventSubscriber es = (EventSubscriber) Class.forName(cls).getDeclaredConstructor().newInstance();
                    // Data that is not a document leaves the subscriber with its constructor
                    // defaults.
                    if (data instanceof IData)
                        es.setIData((IData) data);
                    this._subscribers.addElement(es);
                } catch (Exception e) {
                    // an unknown subscriber class is dropped
                }
            }
        }
    }

    public IData getAsData() {
        return getIData();
    }

    public void setFromData(IData data) {
        setIData(data);
    }
}
