package com.wm.app.audit;

import com.wm.util.BasisException;

/**
 * AuditException extends BasisException
 *
 * This is the base exception class for the Audit subsystem.
 */
public class AuditException extends BasisException {
    /** Resource bundle for error messages */
    public static final String BUNDLE = "com.wm.app.audit.resources.AuditExcpMsgs";
    /** Message id used when wrapping a Throwable */
    public static final String WRAPID = "BAA.0002.0000";


    public AuditException() {
        // Just call our parent constructor
        super();
    }


    public AuditException(String msg) {
        // The message serves as both the message id and the default text,
        // looked up in our BUNDLE
        super(msg, BUNDLE, msg);
    }

    /**
     * Construct with specific ID and defaultMessage
     */
    public AuditException(String msgID, String defaultMessage) {
        // The id is looked up in BUNDLE; defaultMessage is the text used when the bundle has no
        // entry for it.
        super(msgID, BUNDLE, defaultMessage);
    }

    /**
     * Construct with specific ID, single parm, and defaultMessage
     */
    public AuditException(String msgID, String parm, String defaultMessage) {
        super(msgID, BUNDLE, new String[]{parm}, defaultMessage);
    }

    /**
     * Construct with specific ID, parms[], and defaultMessage
     */
    public AuditException(String msgID, String parms[], String defaultMessage) {
        super(msgID, BUNDLE, parms, defaultMessage);
    }

    /**
     * Construct with a chained Throwable 
     */
    public AuditException(Throwable t) {
        // The wrapped Throwable is reported under the fixed WRAPID message id, whatever its own
        // message is.
        super(WRAPID, BUNDLE, t);
    }


}
