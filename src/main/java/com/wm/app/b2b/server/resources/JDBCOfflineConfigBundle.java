/*
 * Holds configuration error messages for offline JDBC connection setup, keyed "9001" to "9009"
 * under facility 96. Every message takes one argument as {0}, except MISSINGARG and
 * NOT_INITALIZED, which take none.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class JDBCOfflineConfigBundle extends B2BListResourceBundle {
    public static final String INVALID_INSTALL_DIR = String.valueOf(9001);
    /**
     * INITIALIZATION_FAILED takes the functional alias name as {0}.
     */
    public static final String INITIALIZATION_FAILED = String.valueOf(9002);
    public static final String NOT_INITALIZED = String.valueOf(9003);
    public static final String FILENOTFOUND = String.valueOf(9004);
    public static final String MISSINGARG = String.valueOf(9005);
    /**
     * BADCONFIG uses {0} twice, so one pool alias name fills both places.
     */
    public static final String BADCONFIG = String.valueOf(9006);
    
    public static final String MISSING_FUNC_CFG_FILE = String.valueOf(9007);
    public static final String MISSING_POOL_CFG_PARM = String.valueOf(9008);
    /**
     * INVALID_DBTYPE takes the unsupported value found for db.type as {0}.
     */
    public static final String INVALID_DBTYPE = String.valueOf(9009);

    
    
    
    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 96;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { INVALID_INSTALL_DIR, "Installation directory is not a valid directory: {0}"}, 
        { INITIALIZATION_FAILED,  "Cannot initialize JDBCOfflineConnectionManager. Reason: JDBC Functional Alias \'{0}\' is not associated with any JDBC Pool Alias."},
        { NOT_INITALIZED,  "Not initialized.  Must first call JDBCOfflineConnectionMgr.init."},
        { FILENOTFOUND,  "Unable to locate database configuration information. File {0} does not exist."}, 
        { MISSINGARG,  "Function name must be specified."},
        { BADCONFIG,  "The {0} database pool is not configured properly. Make sure that a valid database pool is assigned to functional alias \"{0}\" and try again."},
        { MISSING_FUNC_CFG_FILE, "Function config file cannot be found: {0}"},
        { MISSING_POOL_CFG_PARM, "Missing required parameter \'{0}\'."},
        { INVALID_DBTYPE, "The value for \'db.type\' not supported, found {0}."}
      };
}
