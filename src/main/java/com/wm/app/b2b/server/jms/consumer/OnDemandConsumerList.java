/*
 * Keeps OnDemandConsumer instances in insertion order in an unsynchronized ArrayList that accepts
 * duplicates and exposes add, an emptiness check and an iterator over the live list.
 */
package com.wm.app.b2b.server.jms.consumer;

import java.util.ArrayList;
import java.util.Iterator;

public class OnDemandConsumerList {

    ArrayList<OnDemandConsumer> _list;

    public OnDemandConsumerList() {
        _list = new ArrayList<OnDemandConsumer>();
    }

    public void add(OnDemandConsumer consumer) {
        _list.add(consumer);
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    public Iterator<OnDemandConsumer> iterator() {
        return _list.iterator();
    }
}
