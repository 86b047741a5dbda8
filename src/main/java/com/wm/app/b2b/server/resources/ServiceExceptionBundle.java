package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for failures while a service is looked up, prepared or run, under facility 26.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle {
    // ServiceException message codes
    public static final String SVC_ENTRY_NULL                  = String.valueOf(9001);
    public static final String SPEC_CANNOT_BE_INVOKED          = String.valueOf(9002);
    public static final String SVC_NOT_OPERATIONAL             = String.valueOf(9003);
    public static final String MISSING_INVOKE_ATTRS            = String.valueOf(9004);
    public static final String TX_NONEXIST_TID                 = String.valueOf(9005);
    public static final String TX_EXPIRED_TRANS                = String.valueOf(9006);
    public static final String TX_EXPIRED_AFTER_EXEC           = String.valueOf(9007);
    public static final String NO_PARAMETER                    = String.valueOf(9008);
    public static final String PARAMETER_NO_NAME               = String.valueOf(9009);
    public static final String JDBCHELPER_UNKNOWN_RETURN_TYPE  = String.valueOf(9010);
    public static final String PARAM_REQD                      = String.valueOf(9011);
    public static final String ARRAY_PARAM_REQD                = String.valueOf(9012);
    public static final String INVALID_PARAM_TYPE              = String.valueOf(9013);

    /**
     * Returns the product component code "S"; it goes with facility 26 from getFacility.
     */
    public String getProdComponent() {
        return "S";
    }

    /**
     * Facility 26 together with the component "S" identifies this bundle; the codes 9001 to 9013
     * are the plain decimal strings "9001" to "9013".
     */
    public int getFacility(){ return 26; }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a code constant with its message, so every constant above needs a row here.
     * The placeholders {0}, {1} and {2} are filled from the message arguments in order.
     */
    static final Object[][] contents = {
        { SVC_ENTRY_NULL, "Service to invoke is not specified" },
        { SPEC_CANNOT_BE_INVOKED, "A specification cannot be invoked" },
        { SVC_NOT_OPERATIONAL, "Service {0} is not operational" },
        { MISSING_INVOKE_ATTRS, "Missing invoke attributes: {0}" },
        { TX_NONEXIST_TID, "Transaction ID does not exist" },
        { TX_EXPIRED_TRANS, "Transaction has expired" },
        { TX_EXPIRED_AFTER_EXEC, "Transaction expired after execution" },
        { NO_PARAMETER, "No value given for parameter {0}" },
        { PARAMETER_NO_NAME, "Parameter {0} has no name" },
        { JDBCHELPER_UNKNOWN_RETURN_TYPE, "Parameter {0} of procedure {1} is of unknown kind" },
        { PARAM_REQD, "Parameter {0} is required" },
        { ARRAY_PARAM_REQD, "Array parameter {0} is required" },
        { INVALID_PARAM_TYPE, "Parameter {0} must be of type {1}, but is of type {2}" }
    };
}
