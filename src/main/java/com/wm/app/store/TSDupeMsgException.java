package com.wm.app.store;

/**
 * Thrown by addMsg() methods if code attempts to enqueue a message that is
 * already in the store. The argument Message had a non-zero MsgId and matched
 * that of a Message in the MessageStore.
 *
 */
public class TSDupeMsgException extends TSException {
    
    /** Constructs a TSDupeMsgException with no detailed message. */
    public TSDupeMsgException() {
        // Thrown with no detail. Callers can only tell a duplicate by the exception type.
        super();
    }
    
    /**
     * Constructs a TSDupeMsgException with the specified detailed message. For
     * internal use only.
     *
     * @param msg the detailed message
     *
     */
    public TSDupeMsgException(String msg) {
        // The plain message carries no id, so it is never looked up in the bundle.
        super(msg);
    }

    /**
     * Constructs a TSDupeMsgException with the specified detailed id and
     * message.
     *
     * @param id the detailed id
     * @param msg the detailed message
     *
     */
    public TSDupeMsgException(String id, String msg) {
        // The id is looked up in the TSException resource bundle.
        super(id, msg);
    }

    /**
     * Constructs a TSDupeMsgException with the specified detailed id, message
     * parameters and message. For internal use only.
     *
     * @param id the detailed id
     * @param parms the detailed parms
     * @param msg the detailed message
     *
     */
    public TSDupeMsgException(String id, String[] parms, String msg) {
        // The parms are substituted into the bundle message for id.
        super(id, parms, msg);
    }

    /**
     * Creates a new TSDupeMsgException with a TS's actual stack trace, from a
     * Throwable. For internal use only.
     *
     * @param t the Throwable
     *
     */
    public TSDupeMsgException(Throwable t) {
        // The cause t is wrapped under the fixed wrapper id of TSException.
        super(t);
    }
}
