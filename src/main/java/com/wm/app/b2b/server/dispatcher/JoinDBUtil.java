package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.util.Values;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The <code>JoinDBUtil</code> keeps the state of join triggers: for each activation key (trigger
 * name, ":" and activation) a state record (status, trigger name, timestamp, timeout and server id)
 * and the documents received so far, one per document type. Records of finished and timed out
 * joins are swept by {@link #deleteExpiredAndFinishedTriggers()}. A second document of a type
 * already stored for a key is refused like a duplicate row.
 */
public class JoinDBUtil {

    /**
     * Both maps share the activation key and are guarded by the class lock, since every access
     * method is static synchronized. The maps keep insertion order.
     */
    private static final Map<String, Values> _states = new LinkedHashMap<String, Values>();
    private static final Map<String, Map<String, Values>> _docs = new LinkedHashMap<String, Map<String, Values>>();
    private static boolean _initialized = false;

    private JoinDBUtil() {
    }

    public static synchronized void init() {
        _initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return _initialized;
    }

    // ------------------------------------------------------------------ states

    public static synchronized boolean triggerStateExists(String key) {
        return _states.containsKey(key);
    }

    /** The state of the key, or null. */
    public static synchronized Values getTriggerState(String key) {
        Values v = _states.get(key);
        // Returns a copy, so changes the caller makes do not reach the stored state. The copy
        // covers the top-level entries only.
        return v == null ? null : copy(v);
    }

    /** Stores the state of the key, replacing any earlier one. */
    public static synchronized void putTriggerState(String key, String msgType, Values state) {
        _states.put(key, copy(state));
    }

    /** Adds the state when none exists for the key; true if it was added. */
    public static synchronized boolean addTriggerState(String key, String msgType, Values state) {
        if (_states.containsKey(key)) {
            return false;
        }
        _states.put(key, copy(state));
        return true;
    }

    public static synchronized void insertTriggerState(String key, String msgType, Values state) throws SQLIntegrityConstraintViolationException {
        if (_states.containsKey(key)) {
            // Reports an existing key like a duplicate row, unlike addTriggerState, which returns
            // false.
            throw new SQLIntegrityConstraintViolationException("Join state already exists: " + key);
        }
        _states.put(key, copy(state));
    }

    /** Inserts the first state of an activation; false when one already exists. */
    public static synchronized boolean insertInitialTriggerState(String key, String msgType, Values state) {
        return addTriggerState(key, msgType, state);
    }

    public static synchronized void updateTriggerState(String key, String msgType, Values state) {
        // Only replaces an existing state, so an update never brings back a join that was deleted
        // or swept.
        if (_states.containsKey(key)) {
            _states.put(key, copy(state));
        }
    }

    /** Deletes the state and the documents of the key. */
    public static synchronized void deleteTriggerState(String key) {
        _states.remove(key);
        // The documents are removed with the state so no documents outlive their join.
        _docs.remove(key);
    }

    // ------------------------------------------------------------------ documents

    /** Stores one document (type to pipeline) for the key; a second one of the same type is refused. */
    public static synchronized void insertTriggerDoc(String key, String msgType, Values doc) throws SQLIntegrityConstraintViolationException {
        Map<String, Values> docs = _docs.get(key);
        if (docs == null) {
            docs = new LinkedHashMap<String, Values>();
            _docs.put(key, docs);
        }
        // The documents already stored are kept, and the refused one is not merged.
        if (docs.containsKey(msgType)) {
            throw new SQLIntegrityConstraintViolationException("Join document already exists: " + key + ", " + msgType);
        }
        docs.put(msgType, copy(doc));
    }

    /** The number of document types stored for the key. */
    public static synchronized int triggerDocCount(String key) {
        Map<String, Values> docs = _docs.get(key);
        return docs == null ? 0 : docs.size();
    }

    /**
     * The documents of the key, one entry per document type of the join; null until every type is
     * present.
     */
    public static synchronized Values getTriggerDocs(String key, String msgType, String[] docTypes) {
        Map<String, Values> docs = _docs.get(key);
        if (docs == null) {
            return null;
        }
        Values out = new Values();
        // A null docTypes gives an empty record, not null, once any document is stored. For
        // example, with docTypes {"A","B"} and only A stored, the result is null.
        for (int i = 0; docTypes != null && i < docTypes.length; i++) {
            Values d = docs.get(docTypes[i]);
            if (d == null) {
                return null;
            }
            // Each stored record holds its pipeline under its own document type, and only that
            // entry is returned.
            out.put(docTypes[i], d.get(docTypes[i]));
        }
        return out;
    }

    /** All documents stored for the key as one record keyed by document type, or null. */
    public static synchronized Values getTriggerDoc(String key) {
        Map<String, Values> docs = _docs.get(key);
        if (docs == null) {
            return null;
        }
        Values out = new Values();
        for (Map.Entry<String, Values> e : docs.entrySet()) {
            Object value = e.getValue().get(e.getKey());
            // A record with no entry under its own type is returned whole.
            out.put(e.getKey(), value == null ? e.getValue() : value);
        }
        return out;
    }

    /** Replaces the documents of the key with the given record (document type to pipeline). */
    public static synchronized void putTriggerDoc(String key, String msgType, Values docs) {
        // Always replaces everything stored for the key. A null record leaves an empty map, so
        // getTriggerDoc then returns an empty record rather than null.
        Map<String, Values> m = new LinkedHashMap<String, Values>();
        if (docs != null) {
            String[] types = docs.getValueKeys();
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                // Wraps each type as a one-entry record keyed by itself, which is the shape
                // getTriggerDocs reads.
                Values one = new Values();
                one.put(type, docs.get(type));
                m.put(type, one);
            }
        }
        _docs.put(key, m);
    }

    public static synchronized void deleteTriggerDoc(String key) {
        _docs.remove(key);
    }

    // ------------------------------------------------------------------ sweeping

    /** Deletes the joins of a trigger that this server started. */
    public static synchronized void deleteTriggerByName(String triggerName, String serverId) {
        String prefix = triggerName + ":";
        // Entries are removed through the iterator, because removing from _states while iterating
        // would throw ConcurrentModificationException.
        for (Iterator<Map.Entry<String, Values>> it = _states.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Values> e = it.next();
            Values state = e.getValue();
            // The prefix includes ":", so trigger "ab" does not match keys of trigger "abc". A
            // null serverId, or a state with no server id, matches any server.
            if (e.getKey().startsWith(prefix)
                    && (serverId == null || state.get(Trigger.SERVERID) == null || serverId.equals(state.get(Trigger.SERVERID)))) {
                _docs.remove(e.getKey());
                it.remove();
            }
        }
    }

    /** Deletes the joins that finished or whose timeout has passed. */
    public static synchronized void deleteExpiredAndFinishedTriggers() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Values>> it = _states.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Values> e = it.next();
            Values state = e.getValue();
            int status = state.getInt(Trigger.STATE);
            long timeout = state.getLong(Trigger.TIMEOUT);
            long start = state.getLong(Trigger.TIMESTAMP);
            // A timeout of -1 never expires. For example, start 1000 and timeout 500 expire once
            // now reaches 1500.
            boolean expired = timeout != -1 && now - (start + timeout) >= 0;
            if (status == Trigger.FINISH_STATE || status == Trigger.COMPLETE_STATE || expired) {
                _docs.remove(e.getKey());
                it.remove();
            }
        }
    }

    /**
     * A null input stays null, and values are shared, not copied.
     */
    private static Values copy(Values v) {
        if (v == null) {
            return null;
        }
        Values c = new Values();
        String[] keys = v.getValueKeys();
        for (int i = 0; i < keys.length; i++) {
            c.put(keys[i], v.get(keys[i]));
        }
        return c;
    }
}
