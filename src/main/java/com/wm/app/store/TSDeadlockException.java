package com.wm.app.store;

/**
 * Thrown in two situations.
 * 1. invoked by API methods that have been called on behalf of an interruptible
 *    thread, from a thread which is attempting to stop() an interruptible
 *    thread, or after the argument transaction has been interrupt()ed. For
 *    example, a thread which is in the midst of stop()ping the client, or when
 *    a transaction is interrupt()ed, any subsequent attempts to call some API
 *    method may throw a DeadLockException.
 * 2. deadlock according to the Lock Manager
 */
public class TSDeadlockException extends TSException {
    
    /** Constructs a TSDeadlockException with no detailed message. */
    public TSDeadlockException() {
        // Passes no message, so the detail comes only from the TSException defaults.
        super();
    }
    
    /**
     * Constructs a TSDeadlockException with the specified detailed message. For
     * internal use only.
     *
     * @param msg the detailed message
     *
     */
    public TSDeadlockException(String msg) {
        // The message is kept without an id or resource bundle for lookup.
        super(msg);
    }

    /**
     * Constructs a TSDeadlockException with the specified detailed id and
     * message.
     *
     * @param id the detailed id
     * @param msg the detailed message
     *
     */
    public TSDeadlockException(String id, String msg) {
        // The id is resolved against the TSException resource bundle, with msg as the fallback
        // text.
        super(id, msg);
    }

    /**
     * Constructs a TSDeadlockException with the specified detailed id, message
     * parameters and message. For internal use only.
     *
     * @param id the detailed id
     * @param parms the detailed parms
     * @param msg the detailed message
     *
     */
    public TSDeadlockException(String id, String[] parms, String msg) {
        // The parms fill placeholders in the bundle text for id.
        super(id, parms, msg);
    }

    /**
     * Creates a new TSDeadlockException with a TS's actual stack trace, from a
     * Throwable. For internal use only.
     *
     * @param t the Throwable
     *
     */
    public TSDeadlockException(Throwable t) {
        // Wraps t under the fixed TSException id, so callers can still reach the underlying cause.
        super(t);
    }
}
