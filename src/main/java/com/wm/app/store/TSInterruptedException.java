package com.wm.app.store;

/**
 * Thrown by API methods that have been called on behalf of an interruptible
 * thread, if the thread has been interrupt()ed.
 *
 */
public class TSInterruptedException extends TSException {
    
    /** Constructs a TSInterruptedException with no detailed message. */
    public TSInterruptedException() {
        // No detail. The exception type alone signals the interruption.
        super();
    }
    
    /**
     * Constructs a TSInterruptedException with the specified detailed message.
     * For internal use only.
     *
     * @param msg the detailed message
     *
     */
    public TSInterruptedException(String msg) {
        // The message is used as is, with no bundle lookup.
        super(msg);
    }

    /**
     * Constructs a TSInterruptedException with the specified detailed id and
     * message.
     *
     * @param id the detailed id
     * @param msg the detailed message
     *
     */
    public TSInterruptedException(String id, String msg) {
        // The id is resolved through the TSException bundle.
        super(id, msg);
    }

    /**
     * Constructs a TSInterruptedException with the specified detailed id,
     * message parameters and message. For internal use only.
     *
     * @param id the detailed id
     * @param parms the detailed parms
     * @param msg the detailed message
     *
     */
    public TSInterruptedException(String id, String[] parms, String msg) {
        // The parms fill placeholders in the bundle text.
        super(id, parms, msg);
    }

    /**
     * Creates a new TSInterruptedException with a TS's actual stack trace, from
     * a Throwable. For internal use only.
     *
     * @param t the Throwable
     *
     */
    public TSInterruptedException(Throwable t) {
        // Wraps the cause under the fixed TSException wrapper id.
        super(t);
    }
}
