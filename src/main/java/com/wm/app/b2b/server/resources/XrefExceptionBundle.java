/*
 * Supplies the cross-reference module's error codes and English patterns. These cover null, empty
 * or invalid parameters, missing or duplicate records, connection and configuration failures, and
 * SQL errors. It also holds three fragments for assembling an SQL error message piece by piece.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * <b>This class includes webMethods Message Codes and associated
 *    error messages for the server.b2b.xref</b>
 */

public class XrefExceptionBundle extends B2BListResourceBundle {
    public static final String PARAM_IS_NULL       = String.valueOf(9201);
    public static final String ASSERTION_FAIL      = String.valueOf(9202);
    public static final String NO_RECORD_FOUND     = String.valueOf(9203);
    public static final String NO_CONNECTION       = String.valueOf(9204);
    public static final String SQL_ERR_MESSAGE     = String.valueOf(9205);
    /**
     * {0} is the rejected type. Only "repo" and "jdbc" are named as valid, the same two values
     * INVALID_CONFIG lists.
     */
    public static final String INVALID_PARAM       = String.valueOf(9206);
    public static final String DUPLICATED_RECORD   = String.valueOf(9207);
    public static final String INVALID_CONFIG      = String.valueOf(9208);
    public static final String PARAM_IS_EMPTY      = String.valueOf(9209);

    public int getFacility(){ return 84; }

    public Object[][] getContents() {
      return contents;
    }

    /**
     * The last three rows use word keys instead of numeric ones. Joined with values between them,
     * they rebuild the SQL_ERR_MESSAGE text. For example, message "bad", code 1 and state "42000"
     * give "Error Message: bad; Error Code: 1; SQLState: 42000".
     */
    static final Object[][] contents = {
        {PARAM_IS_NULL,"Required parameter {0} is null."},
        {ASSERTION_FAIL,"Assertion fails"},
        {NO_RECORD_FOUND,"No record associated with {0} found"},
        {NO_CONNECTION,"Cannot obtain a connection: out of connection or invalid in pool configuration"},
        {SQL_ERR_MESSAGE,"Error Message: {0}; Error Code: {1}; SQLState: {2}"},
        {INVALID_PARAM,"Invalid xrefType: {0}. The valid values are \"repo\" or \"jdbc\""},
        {DUPLICATED_RECORD,"Cannot insert a duplicated record."},
        {INVALID_CONFIG, "Invalid configuration parameter for watt.server.xref.type: {0}.  The valid values are \"repo\" or \"jdbc\""},
        {PARAM_IS_EMPTY, "Required parameter {0} is empty."},

        // The following items are used for creating SQL exception message
        {"ERR_MSG","Error Message: "},
        {"ERR_CODE","; Error Code: "},
        {"ERR_STATE","; SQLState: "}
    };
}
