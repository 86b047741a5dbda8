/*
 * Maps correlation IDs to ReplyContext entries in a plain HashMap with no synchronization.
 */
package com.wm.app.b2b.server.jms.producer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WaitForReplyContextMap {
    private HashMap<String, ReplyContext> _map;
    
    public WaitForReplyContextMap() {
        _map = new HashMap<String, ReplyContext>();
    }
    
    public ReplyContext get(String correlationID) {
        return _map.get(correlationID);
    }
    
    /**
     * A null ID is dropped, and a duplicate ID keeps its first context, so a later put never
     * replaces it.
     */
    public void put(String correlationID, ReplyContext ts) {
        if (correlationID == null) {
            return;
        }
        
        if (!_map.containsKey(correlationID)) {
            _map.put(correlationID, ts);
        }
    }
    
    public Iterator<Map.Entry<String, ReplyContext>> iterator() {
        return _map.entrySet().iterator();
    }
}
