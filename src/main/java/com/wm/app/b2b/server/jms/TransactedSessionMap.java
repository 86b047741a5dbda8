package com.wm.app.b2b.server.jms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to track transacted sessions per JMS connection alias.
 */

public class TransactedSessionMap {
    /**
     * Not synchronized, so concurrent callers must coordinate access themselves.
     */
    private HashMap<String, TransactedSession> _map = new HashMap<String, TransactedSession>();

    /**
     * Constructor.
     */
    public TransactedSessionMap() {
    }

    /**
     * Get the transacted session associated with a JMS connection alias.
     *
     * @param aliasName JMS connection alias.
     *
     * @return TransactedSession instance.
     */
    public TransactedSession get(String aliasName) {
        return _map.get(aliasName);
    }

    /**
     * Associate a TransactedSession instance with a connection alias,
     * unless the alias already has one.
     *
     * @param aliasName Connection alias.
     * @param ts        Transacted session.
     */
    public void put(String aliasName, TransactedSession ts) {
        // A null alias is silently ignored, so no null key ever enters the map.
        if (aliasName == null) {
            return;
        }

        // The first session stored for an alias wins; later puts for that alias are dropped, while
        // a null session value can still be stored.
        if (!_map.containsKey(aliasName)) {
            _map.put(aliasName, ts);
        }
    }

    /**
     * Provide an iterator over all connection alias entries.
     *
     * @return An iterator over all connection alias entries.
     */
    public Iterator<Map.Entry<String, TransactedSession>> iterator() {
        // Iterates the live map, so a put during iteration makes the iterator fail.
        return _map.entrySet().iterator();
    }

    /**
     * Indicate whether this instance is empty.
     *
     * @return Indication of whether this instance is empty.
     */
    public boolean isEmpty() {
        return _map.isEmpty();
    }
}
