package com.wm.app.store;

/**
 * Thrown in two situations:
 * 1. invoked by API methods that do something useful (such as wait for a
 *    Message to be retrieved from the MessageStoreQueue) but that are called
 *    from a thread which is in the midst of stop()ing the MessageStore.
 * 2. invoked by API methods that attempt to do something useful (such as
 *    initiate an operation with the MessageStoreBackend) in a stopped
 *    MessageStore.
 */
public class TSStoppedException extends TSException {
    
    /**
     * Constructs a TSStoppedException with no detailed message. For internal
     * use only.
     */
    public TSStoppedException() {
        // No detail. Callers can tell a stopped store from other failures by the type.
        super();
    }
    
    /**
     * Constructs a TSStoppedException with the specified detailed message. For
     * internal use only.
     *
     * @param msg the detailed message
     *
     */
    public TSStoppedException(String msg) {
        // The message is used as is, with no bundle lookup.
        super(msg);
    }

    /**
     * Constructs a TSStoppedException with the specified detailed id and
     * message.
     *
     * @param id the detailed id
     * @param msg the detailed message
     *
     */
    public TSStoppedException(String id, String msg) {
        // The id is resolved through the TSException resource bundle.
        super(id, msg);
    }

    /**
     * Constructs a TSStoppedException with the specified detailed id, message
     * parameters and message. For internal use only.
     *
     * @param id the detailed id
     * @param parms the detailed parms
     * @param msg the detailed message
     *
     */
    public TSStoppedException(String id, String[] parms, String msg) {
        // The parms fill placeholders in the bundle message.
        super(id, parms, msg);
    }

    /**
     * Creates a new TSStoppedException with a TS's actual stack trace, from a
     * Throwable. For internal use only.
     *
     * @param t the Throwable
     *
     */
    public TSStoppedException(Throwable t) {
        // Wraps t under the fixed TSException wrapper id.
        super(t);
    }
}
