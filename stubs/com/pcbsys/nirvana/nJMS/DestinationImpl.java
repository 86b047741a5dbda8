package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;

import javax.jms.Destination;

/**
 * Stand-in for the messaging client library's JMS destination: names a channel (topic) or queue
 * of the realm.
 */
public abstract class DestinationImpl implements Destination, Serializable {

    private static final long serialVersionUID = 1L;

    final String name;

    DestinationImpl(String name) {
        this.name = name;
    }

    abstract boolean isQueue();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((DestinationImpl) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
