package com.wm.util.pool;

import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * A pool of reusable objects, made by the subclass's createObject. It holds at least the minimum
 * number of objects once initialised and never more than the maximum (none when the maximum is 0
 * or below). allocate hands out an idle object, makes a new one while under the maximum, or else
 * waits for one to come back. An object that has been used the usage limit number of times, or
 * is older than the aging limit in milliseconds, is freed when it comes back (-1: no limit).
 * releaseAll frees the idle objects at once and the allocated ones when they are returned.
 */
public abstract class ObjectPool {

    /** When initPool last ran; 0 until then. */
    protected long create = 0L;

    private final String _poolName;
    private int _min;
    private int _max;
    private int _usageLimit = -1;
    private long _agingLimit = -1;

    private final Object _lock = new Object();
    /**
     * Idle objects are taken from the front and returned to the back, so they are used in turn.
     */
    private final LinkedList _idle = new LinkedList();
    /**
     * Keyed by identity, so objects with their own equals are still told apart.
     */
    private final IdentityHashMap _inUse = new IdentityHashMap();
    /** Objects that exist or are being made: idle, allocated and under construction. */
    private int _total = 0;
    /**
     * Raised by releaseAll; an object stamped with an older generation counts as expired when next
     * seen.
     */
    private int _generation = 0;

    public ObjectPool(int min, int max, String poolName) {
        this(min, max, poolName, false);
    }

    /**
     * @param delayInit when true the minimum number of objects is not made here; the subclass
     *                  calls initPool once it is ready to create objects
     */
    public ObjectPool(int min, int max, String poolName, boolean delayInit) {
        // A negative minimum becomes 0; the maximum is kept, 0 or below meaning unbounded.
        this._min = min < 0 ? 0 : min;
        this._max = max;
        this._poolName = poolName;
        // Run here, createObject would see subclass fields not yet set; delayInit lets the
        // subclass call initPool later.
        if (!delayInit)
            initPool();
    }

    /** Makes a new object for the pool. */
    public abstract PooledObject createObject();

    public String getPoolName() {
        return this._poolName;
    }

    /** Fills the pool up to its minimum size. */
    public void initPool() {
        // Also marks the pool as initialised: setBounds fills only once create is non-zero.
        this.create = System.currentTimeMillis();
        fill();
    }

    public int getMinSize() {
        synchronized (this._lock) {
            return this._min;
        }
    }

    public int getMaxSize() {
        synchronized (this._lock) {
            return this._max;
        }
    }

    /** Sets new bounds; idle objects above the maximum are freed, the minimum is made up. */
    public void setBounds(int min, int max) {
        LinkedList toFree = new LinkedList();
        synchronized (this._lock) {
            this._min = min < 0 ? 0 : min;
            this._max = max;
            // Only idle objects can be freed now; allocated ones above the maximum are dropped
            // when returned.
            while (this._max > 0 && this._total > this._max && !this._idle.isEmpty()) {
                toFree.add(this._idle.removeFirst());
                this._total--;
            }
            // Wakes waiters, as a raised maximum may let them create an object.
            this._lock.notifyAll();
        }
        // Freed outside the lock, so a slow poolFree does not hold up allocate and return.
        freeAll(toFree);
        // Before initPool the minimum is not made, keeping delayInit's promise.
        if (this.create != 0L)
            fill();
    }

    public void setUsageLimit(int limit) {
        this._usageLimit = limit;
    }

    public void setAgingLimit(long millis) {
        this._agingLimit = millis;
    }

    /** Waits as long as it takes for an object. */
    public PooledObject allocate() {
        return allocate(true, 0L);
    }

    /**
     * Waits at most the given milliseconds for an object (0 or less: without limit).
     * @return the object, or null when none became free in time
     */
    public PooledObject allocate(long time) {
        // A relative wait becomes an absolute expiry: 500 at time T gives T+500.
        return allocate(true, time <= 0 ? 0L : System.currentTimeMillis() + time);
    }

    /**
     * @param wait false returns null at once when no object is free
     * @param timeoutExpiry the time (System.currentTimeMillis) after which waiting gives up and
     *                      returns null; 0 waits without limit
     */
    public PooledObject allocate(boolean wait, long timeoutExpiry) {
        while (true) {
            PooledObject stale = null;
            boolean make = false;
            synchronized (this._lock) {
                if (!this._idle.isEmpty()) {
                    PooledObject o = (PooledObject) this._idle.removeFirst();
                    // An expired idle object leaves the count and is freed outside the lock; then
                    // the loop tries again.
                    if (expired(o)) {
                        this._total--;
                        stale = o;
                    } else {
                        this._inUse.put(o, o);
                        return o;
                    }
                } else if (this._max <= 0 || this._total < this._max) {
                    // The place is reserved before creating, so callers running createObject
                    // outside the lock together cannot pass the maximum.
                    this._total++;
                    make = true;
                } else if (!wait) {
                    return null;
                } else {
                    // left 0 makes wait block without limit.
                    long left = 0L;
                    if (timeoutExpiry > 0) {
                        left = timeoutExpiry - System.currentTimeMillis();
                        // The deadline has passed: give up without waiting.
                        if (left <= 0)
                            return null;
                    }
                    try {
                        // Woken by returns, releases, bound changes or timeout; the loop rechecks
                        // everything, which also covers spurious wakeups.
                        this._lock.wait(left);
                    } catch (InterruptedException e) {
                        // The interrupt status is restored for the caller, and null is returned as
                        // for a timeout.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    continue;
                }
            }
            if (stale != null) {
                free(stale);
                continue;
            }
            if (make) {
                PooledObject o = make();
                // make has already given the reserved place back.
                if (o == null)
                    return null;
                synchronized (this._lock) {
                    this._inUse.put(o, o);
                }
                return o;
            }
        }
    }

    /** The number of objects that can be had now without waiting. */
    public int allocatable() {
        synchronized (this._lock) {
            if (this._max <= 0)
                return Integer.MAX_VALUE;
            // Idle objects plus free places under the maximum; expired idle objects are counted
            // too.
            return this._idle.size() + Math.max(0, this._max - this._total);
        }
    }

    /** The number of objects the pool holds, idle or allocated. */
    public int count() {
        synchronized (this._lock) {
            return this._total;
        }
    }

    /** The number of objects handed out and not yet returned. */
    public int used() {
        synchronized (this._lock) {
            return this._inUse.size();
        }
    }

    /** Takes the object out of the pool and frees it. */
    public void release(PooledObject o) {
        if (o == null)
            return;
        boolean known;
        synchronized (this._lock) {
            // Either allocated or idle; an object the pool does not hold is ignored and not freed.
            known = this._inUse.remove(o) != null || this._idle.remove(o);
            if (known) {
                this._total--;
                // A place opens, so a waiter may create an object.
                this._lock.notifyAll();
            }
        }
        if (known)
            free(o);
    }

    /** Frees every idle object now and every allocated one when it comes back. */
    public void releaseAll() {
        LinkedList toFree;
        synchronized (this._lock) {
            // Objects on loan keep the old generation and are freed when they come back.
            this._generation++;
            toFree = new LinkedList(this._idle);
            this._total -= this._idle.size();
            this._idle.clear();
            this._lock.notifyAll();
        }
        freeAll(toFree);
    }

    /** Called by PooledObject.poolReturn. */
    void returnObject(PooledObject o) {
        boolean drop;
        synchronized (this._lock) {
            // Not on loan: a second return, or an object released meanwhile, is ignored.
            if (this._inUse.remove(o) == null)
                return;
            // Counted on return, so a usage limit of 3 frees an object at its third return.
            o._uses++;
            // Also drops objects above a maximum that setBounds lowered, instead of keeping them
            // idle.
            drop = expired(o) || (this._max > 0 && this._total > this._max);
            if (drop)
                this._total--;
            else
                this._idle.addLast(o);
            this._lock.notifyAll();
        }
        if (drop)
            free(o);
    }

    private boolean expired(PooledObject o) {
        // releaseAll has run since this object was made.
        if (o._generation != this._generation)
            return true;
        if (this._usageLimit > 0 && o._uses >= this._usageLimit)
            return true;
        // Measured from the object's creation time: a limit of 60000 frees an object a minute old.
        return this._agingLimit > 0 && System.currentTimeMillis() - o._created >= this._agingLimit;
    }

    /** Makes one object for a place already counted in _total. */
    private PooledObject make() {
        PooledObject o = null;
        boolean made = false;
        try {
            o = createObject();
            if (o != null) {
                o.poolInit();
                made = true;
            }
        } finally {
            // Whether createObject returned null or threw, the reserved place is given back and
            // waiters woken; an exception still propagates.
            if (!made) {
                synchronized (this._lock) {
                    this._total--;
                    this._lock.notifyAll();
                }
            }
        }
        if (!made)
            return null;
        synchronized (this._lock) {
            // Stamped after creation, so an object whose creation overlapped a releaseAll counts
            // as new.
            o._generation = this._generation;
        }
        return o;
    }

    private void fill() {
        while (true) {
            synchronized (this._lock) {
                // Stops at the minimum, or earlier at the maximum when one is set.
                if (this._total >= this._min || (this._max > 0 && this._total >= this._max))
                    return;
                this._total++;
            }
            PooledObject o = make();
            // A failed creation ends the fill; the pool stays below its minimum until objects are
            // made again.
            if (o == null)
                return;
            synchronized (this._lock) {
                this._idle.addLast(o);
                this._lock.notifyAll();
            }
        }
    }

    private static void free(PooledObject o) {
        try {
            o.poolFree();
        } catch (RuntimeException e) {
            // a failure to close one object does not stop the pool
        }
    }

    private static void freeAll(LinkedList list) {
        // Runs outside the lock; a failure to free one object does not stop the rest.
        for (int i = 0; i < list.size(); i++)
            free((PooledObject) list.get(i));
    }
}
