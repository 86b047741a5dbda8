/*
 * Supplies the log and error message templates for JNDI configuration handling as a table of key
 * and template pairs, which getContents returns alongside facility 135 and product component "S".
 * Keys come in two forms: logging entries join the facility and a small number, such as "135.1",
 * while the JNDI service messages use bare numeric strings such as "9001". Templates hold
 * positional placeholders like {0} and {1} for the caller's arguments.
 */
package com.wm.app.b2b.server.jndi.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class provides a resource bundle for log entries related to the
 * JNDI parts of the server.
 */
public class JNDIBundle extends B2BListResourceBundle
{
	public String getProdComponent() {
		return ("S");
	}

	public int getFacility() {
		return (FAC);
	}

	public Object[][] getContents() {
		return (contents);
	}

	/**
	 * Prefix for every logging key in the contents table, so changing it renames all four of those
	 * keys at once.
	 */
	static private final int    FAC = 135;

	// Log message numbers, keyed as "<facility>.<number>"
	public static final int LOADED_PROPERTIES_FILE             =  1;
	public static final int UNABLE_TO_LOAD_PROPERTIES_FILE     =  2;
	public static final int ADDED_NEW_PROPERTIES_FILE	 	   =  3;
	public static final int DELETED_PROPERTIES_FILE     	   =  4;
    
    // JNDI service specific messages
	public static final String NO_PROPERTIES_FOUND             = String.valueOf(9001);
	/**
	 * Held as strings so they serve directly as table keys with no facility prefix, for example
	 * FILE_ALREADY_EXISTS is "9002".
	 */
	public static final String FILE_ALREADY_EXISTS             = String.valueOf(9002);
	public static final String FILE_DOES_NOT_EXIST             = String.valueOf(9003);
	public static final String UNABLE_TO_DELETE_FILE           = String.valueOf(9004);
	public static final String FILE_NOT_FOUND                  = String.valueOf(9005);
	public static final String INVALID_PROPERTIES_FILE         = String.valueOf(9006);

	/**
	 * Each row is {key, template}; for the first group the key is built by concatenation, so
	 * LOADED_PROPERTIES_FILE becomes "135" + "." + 1, that is "135.1".
	 */
	static final Object [][] contents = {

  { FAC + "." + LOADED_PROPERTIES_FILE,
                        "JNDIConfigurationManager added properties file \"{0}\" to cache."                   },

  { FAC + "." + UNABLE_TO_LOAD_PROPERTIES_FILE,
                        "JNDIConfigurationManager was unable to load properties file \"{0}\": {1}"}                              ,

  { FAC + "." + ADDED_NEW_PROPERTIES_FILE,
                        "JNDIConfigurationManager added new JNDI Properties file \"{0}\" [{1}]"} ,

  { FAC + "." + DELETED_PROPERTIES_FILE,
                        "JNDIConfigurationManager deleted JNDI Properties file \"{0}\""}                                        ,

  // JNDI Service specific messages
	{ NO_PROPERTIES_FOUND,		 "No properties found for JNDI alias {0}"             },
	{ FILE_ALREADY_EXISTS,     "JNDI configuration file already exists: {0}"        },
	{ FILE_DOES_NOT_EXIST,     "JNDI configuration file does not exist: {0}"        },
	{ UNABLE_TO_DELETE_FILE,   "Unable to delete JNDI configuration file: {0}"      },
	{ FILE_NOT_FOUND,          "Unable to load JNDI Properties. File not found: {0}"},
	{ INVALID_PROPERTIES_FILE, "Unable to load JNDI Properties. Invalid properties file: {0}"}
  };
}
