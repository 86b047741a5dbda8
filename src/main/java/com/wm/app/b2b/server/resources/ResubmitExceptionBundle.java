/*
 * Pairs each resubmission error, and one config-file error, with a numeric string code and an
 * English message pattern in a two-column table that getContents hands out. getFacility tags the
 * whole set with one facility number.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class ResubmitExceptionBundle extends B2BListResourceBundle {
    /**
     * Each key is the decimal text of its number, so String.valueOf(9101) yields "9101". That
     * string, not the constant name, is what the table is keyed on.
     */
    public static final String CONFIG_FILE_NOT_EXIST      = String.valueOf(9101);
    public static final String RESUBMIT_DATAARRAY_NULL    = String.valueOf(9102);
    public static final String RESUBMIT_DATA_NULL         = String.valueOf(9103);
    public static final String RESUBMIT_AUDITCONTEXT_NULL = String.valueOf(9104);
    public static final String RESUBMIT_SERVICENAME_NULL  = String.valueOf(9105);
    public static final String RESUBMIT_NONEXISTANT_SERVICE   = String.valueOf(9106);
    public static final String RESUBMIT_INPUTPIPELINE_NULL = String.valueOf(9107);
    public static final String RESUBMIT_USERNAME_NULL = String.valueOf(9108);
    public static final String RESUBMIT_USERACCESS_DENIED = String.valueOf(9109);

    /**
     * XrefExceptionBundle also returns this facility value. The codes 9101 to 9109 used here do
     * not overlap the 9201 to 9209 used there.
     */
    public int getFacility(){ return 84; }

    public Object[][] getContents() {
      return contents;
    }

    static final Object[][] contents = {
        {CONFIG_FILE_NOT_EXIST,"Config file does not exist: {0}"},
        {RESUBMIT_DATAARRAY_NULL,"Resubmit data array cannot be null."},
        {RESUBMIT_DATA_NULL,"Resubmit data cannot be null."},
        {RESUBMIT_AUDITCONTEXT_NULL,"Auditcontexts cannot be null or empty."},
        {RESUBMIT_SERVICENAME_NULL,"Service name cannot be null or empty."},
        {RESUBMIT_NONEXISTANT_SERVICE,"Service for resubmission does not exist on the server."},
        {RESUBMIT_INPUTPIPELINE_NULL,"Input pipeline cannot be null."},
        {RESUBMIT_USERNAME_NULL,"User name cannot be empty or null."},
        {RESUBMIT_USERACCESS_DENIED,"Access is denied to the user."}
    };
}
