package com.wm.util.pool;

/**
 * An object an ObjectPool hands out and takes back. poolInit runs once when the pool creates the
 * object, poolFree once when the pool lets it go for good. A holder gives the object back with
 * poolReturn, or with poolRelease when it must not be used again.
 */
public abstract class PooledObject {

    /**
     * May be null; then poolReturn does nothing and poolRelease frees the object itself.
     */
    final ObjectPool _pool;
    final long _created = System.currentTimeMillis();
    int _uses = 0;
    int _generation;

    public PooledObject(ObjectPool pool) {
        this._pool = pool;
    }

    /** Prepares a newly created object. */
    public abstract void poolInit();

    /** Closes what the object holds; the pool no longer knows it. */
    public abstract void poolFree();

    /** Gives the object back to its pool for reuse. */
    public void poolReturn() {
        // An object with no pool has nowhere to go back to, so this call does nothing.
        if (this._pool != null)
            this._pool.returnObject(this);
    }

    /** Takes the object out of its pool and frees it. */
    public void poolRelease() {
        // No pool will free this object later, so it is freed here.
        if (this._pool != null)
            this._pool.release(this);
        else
            poolFree();
    }
}
