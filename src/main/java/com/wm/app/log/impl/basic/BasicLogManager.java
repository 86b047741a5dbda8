package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogFailureListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A journal log manager that hands each entry straight to the listeners of its consumers, on
 * the thread that logs it.
 */
public class BasicLogManager implements JournalLogManager {

    private final String id;
    /**
     * Copy-on-write lists let publish and failureNotify loop without a lock while consumers or
     * listeners are added; each loop sees the list as it was when it began.
     */
    protected final List<BasicLogConsumer> consumers = new CopyOnWriteArrayList<BasicLogConsumer>();
    private final List<JournalLogFailureListener> failureListeners = new CopyOnWriteArrayList<JournalLogFailureListener>();

    public BasicLogManager(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public JournalLogProducer createProducer() {
        return new BasicLogProducer(this);
    }

    public JournalLogConsumer createConsumer() {
        BasicLogConsumer c = new BasicLogConsumer(this);
        consumers.add(c);
        return c;
    }

    public void registerFailureNotify(JournalLogFailureListener listener) {
        // Null listeners are dropped here, so failureNotify needs no null check.
        if (listener != null)
            failureListeners.add(listener);
    }

    protected boolean hasConsumers() {
        return !consumers.isEmpty();
    }

    /**
     * Runs on the logging thread; consumers get the entry in the order they were created.
     */
    protected void publish(JournalLogEntry e) {
        for (BasicLogConsumer c : consumers)
            c.deliver(e);
    }

    protected void failureNotify(Exception e) {
        for (JournalLogFailureListener l : failureListeners)
            l.failureNotify(e);
    }
}
