package com.wm.app.store;

import com.wm.util.BasisException;

/**
 * Superclass for all exceptions thrown by a Message Store
 *
 */

public class TSException extends BasisException {
    /**
     * Every subclass that supplies an id resolves it against this one bundle, so ids must exist
     * there.
     */
    public static final String BUNDLE =
	    "com.wm.app.store.resources.TSExcpMsgs";

    /**
     * Constructs a TSException with no detail message.
     * */
    public TSException() {
    }

    /**
     * Constructs a TSException with the specified detail message.
     * 
     * @param msg
     *            The detailed message
     */
    public TSException(String msg) {
	// Uses the literal id "TSException" and no bundle, so msg is the text that is shown.
	super("TSException", null, (String[])null, msg);
    }

    /**
     * Constructs a TSException with the specified detail id and message.
     * 
     * @param id
     *            The detailed id that can be used together with the
     *            resource bundle to provide NLS-specific messages.
     * 
     * @param msg
     *            The detailed message
     */
    public TSException(String id, String msg) {
	// The bundle is always BUNDLE. Only the id varies between callers.
	super(id, BUNDLE, msg);
    }

    /**
     * Constructs a TSException with the specified detail id, message
     * parameters and message.
     * 
     * @param id
     *            The detailed id
     * @param parms
     *            The detailed message parameters
     * @param msg
     *            The detailed message
     */
    public TSException(String id, String[] parms, String msg) {
	super(id, BUNDLE, parms, msg);
    }

    /**
     * Creates a new TSException with a Message Store's actual stack trace,
     * from a Throwable.
     * 
     * @param t
     *            The Throwable
     */
    public TSException(Throwable t) {
	// Any wrapped Throwable gets this same id, so these cases are told apart by the cause and not
	// by the id.
	super("BAT.0002.0000", BUNDLE, t);
    }

    /**
     * Creates a new TSException with a TS's actual stack trace, from a
     * Throwable.
     * 
     * @param id
     *            The detailed id
     * @param t
     *            The Throwable
     */
    public TSException(String id, Throwable t) {
	// Like the Throwable form, but the caller chooses the id, which must be present in BUNDLE.
	super(id, BUNDLE, t);
    }
}
