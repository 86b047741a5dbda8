package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts what happens to the documents of a messaging trigger: received, processed, rejected,
 * acknowledged, rolled back and the errors, since the trigger was loaded or the counts reset.
 */
public class TriggerStatTracker {

    public enum Type { RECEIVE, PROCESS, REJECT, ACK, ROLLBACK, TRANSIENT_ERROR, FATAL_ERROR, ACK_ERROR }

    /**
     * One counter per Type, indexed by ordinal, so the array always matches the enum.
     */
    private final AtomicLongArray _counts = new AtomicLongArray(Type.values().length);
    private volatile long _since = System.currentTimeMillis();

    public void increment(Type type) {
        _counts.incrementAndGet(type.ordinal());
    }

    public long get(Type type) {
        return _counts.get(type.ordinal());
    }

    /** The time (ms) since which the counts run. */
    public long getStartTime() {
        return _since;
    }

    /**
     * Not atomic as a whole: an increment that races with the reset may survive or be lost, and
     * _since is set only after the counts are zeroed.
     */
    public void reset() {
        for (int i = 0; i < _counts.length(); i++) {
            _counts.set(i, 0);
        }
        _since = System.currentTimeMillis();
    }

    /** The counts keyed by the type names in lower camel case, e.g. transientError. */
    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (Type t : Type.values()) {
            // The counts and since (ms since the epoch) are written as strings.
            IDataUtil.put(c, key(t), String.valueOf(get(t)));
        }
        IDataUtil.put(c, "since", String.valueOf(_since));
        c.destroy();
        return data;
    }

    private static String key(Type t) {
        // ACK_ERROR gives ackError, and RECEIVE gives receive.
        String[] parts = t.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
        }
        return sb.toString();
    }
}
