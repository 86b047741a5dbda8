package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for the messaging client library's nEventProperties: named typed values carried with
 * an event, in the order they were put.
 */
public class nEventProperties {

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public nEventProperties() {
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, boolean value) {
        values.put(key, value);
    }

    public void put(String key, byte value) {
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public void put(String key, char value) {
        values.put(key, value);
    }

    public void put(String key, short value) {
        values.put(key, value);
    }

    public void put(String key, int value) {
        values.put(key, value);
    }

    public void put(String key, long value) {
        values.put(key, value);
    }

    public void put(String key, float value) {
        values.put(key, value);
    }

    public void put(String key, double value) {
        values.put(key, value);
    }

    /** The value of the key, or null. */
    public Object get(Object key) {
        return values.get(key);
    }

    public nEventPropertiesIterator getKeyIterator() {
        return new nEventPropertiesIterator(new ArrayList<Object>(values.keySet()).iterator());
    }

    nEventProperties copy() {
        nEventProperties c = new nEventProperties();
        c.values.putAll(values);
        return c;
    }
}
