/*
 * Holds error messages and message fragments for database work on UUIDs, keyed "9001" to "9015"
 * under facility 128. SQL_ERR_MESSAGE, INVALID_ARGUEMENT and EXCEPTION_EXECUTING_SERVICE each take
 * one argument as {0}. Every other entry has no placeholder.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class InDoubtExceptionBundle extends B2BListResourceBundle {
    
    // SQL errors
    public static final String SQL_ERR_MESSAGE    = String.valueOf(9001);
    public static final String NO_CONNECTION      = String.valueOf(9002);
    /**
     * GETTING_CONNECTION through DELETING_UUIDS, along with DELETING_EXPIRED_UUIDS and
     * NULL_ARGUEMENTS, are short lowercase phrases naming a step rather than full sentences.
     */
    public static final String GETTING_CONNECTION = String.valueOf(9003);
    public static final String REMOVING_CONNECTION = String.valueOf(9004);
    public static final String QUERYING_UUIDS      = String.valueOf(9005);
    public static final String INVALID_ARGUEMENT   = String.valueOf(9006);
    public static final String INSERTING_UUIDS     = String.valueOf(9007);
    public static final String DELETING_UUIDS      = String.valueOf(9008);
    /**
     * These three fragments carry their own separators, so joining them in key order with values
     * between gives text such as "Error Message: timeout; Error Code: 17; SQLState: 08001".
     */
    public static final String ERROR_MESSAGE       = String.valueOf(9009);
    public static final String ERROR_CODE          = String.valueOf(9010);
    public static final String ERROR_STATE         = String.valueOf(9011);
    public static final String DELETING_EXPIRED_UUIDS = String.valueOf(9012);
    public static final String EXCEPTION_EXECUTING_SERVICE=String.valueOf(9013);
    public static final String NULL_ARGUEMENTS        = String.valueOf(9014);
    /**
     * NO_JDBC_POOL names the DocumentHistory functional alias directly and takes no arguments.
     */
    public static final String NO_JDBC_POOL        = String.valueOf(9015);
    
    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 128;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { SQL_ERR_MESSAGE, "SQL Exception: {0}"},
        { NO_CONNECTION,       "Unable to get Connection" },
        { GETTING_CONNECTION,  "getting connection" },
        { REMOVING_CONNECTION, "releasing connection" },
        { QUERYING_UUIDS,      "querying for uuid" },
        { INVALID_ARGUEMENT,   "Invalid argument supplied for:{0}" },
        { INSERTING_UUIDS,     "inserting uuid" },
        { DELETING_UUIDS,      "deleting uuid" },
        { ERROR_MESSAGE,       "Error Message: " },
        { ERROR_CODE,          "; Error Code: " },
        { ERROR_STATE,         "; SQLState: " },
    	{ DELETING_EXPIRED_UUIDS,      "deleting expired uuids" },
    	{ EXCEPTION_EXECUTING_SERVICE,      "Exception while executing in doubt resolver service:{0}" },
    	{ NULL_ARGUEMENTS,      "null arguments" },
        { NO_JDBC_POOL,      "The DocumentHistory functional alias is not configured properly on the JDBC Pools page. Assign a valid database pool and restart the Integration Server." }	
    	
        
    };
    
}
