package com.wm.app.store;

/**
 * Thrown by API methods that need to locate a Message by its MsgId in the
 * MessageStore.
 *
 */
public class TSMsgNotFoundException extends TSException {
    
    /** Constructs a TSMsgNotFoundException with no detailed message. */
    public TSMsgNotFoundException() {
        // No detail is given. The type alone means that no message has the requested MsgId.
        super();
    }
    
    /**
     * Constructs a TSMsgNotFoundException with the specified detailed message.
     * For internal use only.
     *
     * @param msg the detailed message
     *
     */
    public TSMsgNotFoundException(String msg) {
        // Plain message, with no id or bundle.
        super(msg);
    }

    /**
     * Constructs a TSMsgNotFoundException with the specified detailed id and
     * message.
     *
     * @param id the detailed id
     * @param msg the detailed message
     *
     */
    public TSMsgNotFoundException(String id, String msg) {
        // The id is looked up in the TSException bundle.
        super(id, msg);
    }

    /**
     * Constructs a TSMsgNotFoundException with the specified detailed id,
     * message parameters and message. For internal use only.
     *
     * @param id the detailed id
     * @param parms the detailed parms
     * @param msg the detailed message
     *
     */
    public TSMsgNotFoundException(String id, String[] parms, String msg) {
        // The parms are substituted into the bundle text for id.
        super(id, parms, msg);
    }

    /**
     * Creates a new TSMsgNotFoundException with a TS's actual stack trace, from
     * a Throwable. For internal use only.
     *
     * @param t the Throwable
     *
     */
    public TSMsgNotFoundException(Throwable t) {
        // Wraps t, for example a store error hit during the lookup.
        super(t);
    }
}
