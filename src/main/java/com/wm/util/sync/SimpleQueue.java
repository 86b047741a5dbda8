package com.wm.util.sync;

import java.util.LinkedList;

/**
 * A first-in first-out queue shared between threads. deq blocks while the queue is empty; enq
 * blocks while it holds the maximum set by setMax (no limit when the maximum is 0 or below).
 * Null entries are allowed, so a producer can wake a consumer with one.
 */
public class SimpleQueue {
    private final LinkedList _list = new LinkedList();
    private int _max = 0;

    public SimpleQueue() {}

    public synchronized void setMax(int max) {
        this._max = max;
        // Wakes blocked producers so a raised or removed limit takes effect at once.
        notifyAll();
    }

    public synchronized void enq(Object o) {
        boolean interrupted = false;
        while (this._max > 0 && this._list.size() >= this._max) {
            try {
                wait();
            } catch (InterruptedException e) {
                // enq keeps waiting, so the entry is never lost. The interrupt is set again once
                // it is queued.
                interrupted = true;
            }
        }
        this._list.addLast(o);
        // Producers and consumers wait on the same monitor, so all are woken to reach one of the
        // right kind.
        notifyAll();
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public synchronized Object deq() {
        boolean interrupted = false;
        while (this._list.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // deq keeps waiting until it has an entry. The interrupt is set again before it
                // returns.
                interrupted = true;
            }
        }
        Object o = this._list.removeFirst();
        notifyAll();
        if (interrupted)
            Thread.currentThread().interrupt();
        return o;
    }

    public synchronized boolean isEmpty() {
        return this._list.isEmpty();
    }
}
