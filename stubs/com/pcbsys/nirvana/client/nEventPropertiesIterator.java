package com.pcbsys.nirvana.client;

import java.util.Iterator;

/**
 * Stand-in for the messaging client library's nEventPropertiesIterator: walks the keys of an
 * nEventProperties.
 */
public class nEventPropertiesIterator {

    private final Iterator<Object> keys;

    nEventPropertiesIterator(Iterator<Object> keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public Object next() {
        return keys.next();
    }
}
