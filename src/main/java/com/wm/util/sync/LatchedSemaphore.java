package com.wm.util.sync;

/**
 * The latching signal of com.wm.app.b2b.server.jdbc.LatchedSemaphore under the name that this
 * package's callers import.
 */
public class LatchedSemaphore extends com.wm.app.b2b.server.jdbc.LatchedSemaphore {

    public LatchedSemaphore(boolean state) {
        super(state);
    }

    /**
     * The initial state is the one the superclass's no-argument constructor sets.
     */
    public LatchedSemaphore() {}
}
