package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The pool of the consumer contexts (session and message consumers) of a concurrent JMS trigger
 * consumer: contexts are created on demand up to the maximum, handed out to the threads that
 * receive messages and returned (oldest first) or released when idle.
 */
public final class ConsumerContextPool {

    private static final long TAKE_TIMEOUT_MS = 10000;

    private final ConcurrentConsumer _consumer;
    private volatile int _minPool;
    private volatile int _maxPool;
    private final PriorityBlockingQueue<PooledConsumerContext> _queue = new PriorityBlockingQueue<PooledConsumerContext>();
    private final ArrayList<PooledConsumerContext> _used = new ArrayList<PooledConsumerContext>();
    private volatile boolean _stopped = false;
    private final Object _fillLock = new Object();

    public ConsumerContextPool(int min, int max, ConcurrentConsumer consumer) throws JMSSubsystemException {
        // Both sizes must be at least 1, and the minimum may not exceed the maximum.
        if (min < 1 || max < 1 || min > max) {
            throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] { "min:max", min + ":" + max });
        }
        _minPool = min;
        _maxPool = max;
        _consumer = consumer;
    }

    public int getMinSize() {
        return _minPool;
    }

    public int getMaxSize() {
        return _maxPool;
    }

    /** Changes the maximum (the throttled thread count); at least the minimum. */
    public void setMaxSize(int max) {
        // The maximum never drops below the minimum. For example, with min 2, setMaxSize(0) gives
        // 2.
        _maxPool = Math.max(max, _minPool);
    }

    /** The number of contexts handed out. */
    public int usedCount() {
        synchronized (_used) {
            return _used.size();
        }
    }

    /** The number of contexts waiting in the pool. */
    public int available() {
        return _queue.size();
    }

    /** All contexts of the pool, handed out or waiting. */
    public int count() {
        synchronized (_used) {
            return _queue.size() + _used.size();
        }
    }

    /** True when no context is handed out and the waiting ones have had no work. */
    public boolean isInactive() {
        synchronized (_used) {
            if (!_used.isEmpty()) {
                return false;
            }
        }
        for (PooledConsumerContext c : _queue) {
            ConsumerContext cc = c.getConsumerContext();
            if (cc != null && !cc.isIdle()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands out a context: a waiting one, a new one while below the maximum, or the next one
     * returned; null when the pool is stopped or none came back in time.
     */
    public PooledConsumerContext allocate() throws JMSSubsystemException, ResourceUnavailableException {
        if (_stopped) {
            return null;
        }
        PooledConsumerContext context = _queue.poll();
        boolean created = false;
        if (context == null) {
            // The count check and the add to _used happen under one lock, so concurrent callers
            // cannot create more than _maxPool contexts. The new context is counted before the
            // lock is left.
            synchronized (_fillLock) {
                if (count() < _maxPool) {
                    context = new PooledConsumerContext(_consumer._contextFactory, this);
                    created = true;
                    synchronized (_used) {
                        _used.add(context);
                    }
                }
            }
        }
        if (context == null) {
            try {
                // When at the maximum, this waits up to 10 s for another thread to return a
                // context.
                context = _queue.poll(TAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }
        // A context obtained after the pool stopped is destroyed and dropped rather than handed
        // out.
        if (context == null || _stopped) {
            if (context != null) {
                context.destroy();
                release(context);
            }
            return null;
        }
        context._used = true;
        // A newly created context is already in _used.
        if (!created) {
            synchronized (_used) {
                _used.add(context);
            }
        }
        return context;
    }

    /** Puts a handed-out context back for reuse. */
    public void returnToPool(PooledConsumerContext context) {
        // A context returned twice is logged and ignored the second time.
        if (!context._used) {
            JournalLogger.logCritical(998, 134, "Internal Error: returning unused object to Consumer Context Pool!");
            return;
        }
        context._used = false;
        boolean wasUsed;
        synchronized (_used) {
            wasUsed = _used.remove(context);
        }
        // Only a context still listed as used goes back to the queue. One already released, or
        // cleared by releaseAll, is not requeued.
        if (wasUsed) {
            if (_stopped) {
                context.destroy();
            } else {
                context.resetInsertTime();
                _queue.offer(context);
            }
        }
    }

    /** Drops a context that has been destroyed. */
    public void release(PooledConsumerContext context) {
        synchronized (_used) {
            _used.remove(context);
        }
    }

    public void destroy() {
        releaseAll();
    }

    /** Stops handing out contexts and destroys all of them, waiting up to 3 s for those in use. */
    public void releaseAll() {
        _stopped = true;
        // Waits up to 15 × 200 ms = 3 s for handed-out contexts to come back. An interrupt ends
        // the wait early. Contexts still in use after that are destroyed anyway.
        for (int i = 0; i < 15 && usedCount() > 0; i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        PooledConsumerContext c;
        while ((c = _queue.poll()) != null) {
            c.destroy();
        }
        synchronized (_used) {
            for (PooledConsumerContext u : _used) {
                u.destroy();
            }
            _used.clear();
        }
    }
}
