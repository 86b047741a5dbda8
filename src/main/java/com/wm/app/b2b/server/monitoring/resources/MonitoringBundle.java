/*
 * Supplies the monitoring subsystem's log and error message templates as a list resource bundle;
 * the getters hand back the facility number, the component code and the key-to-template table.
 * Int-coded messages are keyed "151." plus their code, while the String constants serve directly
 * as keys. Templates carry positional {n} placeholders that callers fill with arguments.
 */
package com.wm.app.b2b.server.monitoring.resources;

import com.wm.util.B2BListResourceBundle;

public class MonitoringBundle extends B2BListResourceBundle {
	

    /**
     * Facility number; it matches the "151." prefix on the table keys of the int-coded messages.
     */
    private static final int FAC = 151;

    public int getFacility() {
        return FAC;
    }

    public String getProdComponent() {
        return "S";
    }

    public Object[][] getContents() {
        return contents;
    }

	
    /**
     * Each int code pairs with the row keyed "151." plus the code, e.g. REQUEST_ATTRIBUTES 0 with
     * "151.0", so a new code needs a matching row in contents.
     */
    public static final int REQUEST_ATTRIBUTES = 0;

    // [151.1] Retrieved meta model attribute {0}:{1} = {2}
    public static final int RETRIEVED_ATTRIBUTE = 1;
	
	
	public static final int LOG_MSG = 998;
	
	public static final int LOG_UNEXPECTED_ERROR = 999;
	
	

    // String constants
    
	// [9001] Missing required parameter: "{0}".
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9001);
    
    // [9002] Unsupported MetaModelID: "{0}".
    public static final String UNSUPPORTED_MODEL = String.valueOf(9002);
    
    // [9003] Unsupported MetaModelTypeID: "{0}".
    public static final String UNSUPPORTED_MODEL_TYPE = String.valueOf(9003);
    
    // [9004] Unable to retrieve meta model attribute value for attribute ID "{0}": {1}
    public static final String INVOKE_FAILED = String.valueOf(9004);
    
	// [9999] Monitoring subsystem unexpected error: {0}
    public static final String UNEXPECTED_ERROR = String.valueOf(9999);
	
    
    /**
     * Each row is {key, template}, and keys must stay unique. String constants appear unprefixed,
     * e.g. MISSING_REQUIRED_PARAMETER is "9001".
     */
    static final Object[][] contents = {
        {"151.0", "[Monitoring] Requesting meta model attributes: metaModelID = {0}, metaModelTypeID = {1}, attributeID = {2}"},
        {"151.1", "[Monitoring] Retrieved meta model attribute {0}:{1} = {2}"},
        {"151.998", "{0}"},
        {"151.999", "Monitoring subsystem unexpected error: {0}"},
        {MISSING_REQUIRED_PARAMETER, "Missing required parameter: \"{0}\"."},
        {UNSUPPORTED_MODEL, "Unsupported MetaModelID: \"{0}\"."},
        {UNSUPPORTED_MODEL_TYPE, "Unsupported MetaModelTypeID: \"{0}\"."},
        {INVOKE_FAILED, "Unable to retrieve meta model attribute value for attribute ID \"{0}\": {1}"},
        {UNEXPECTED_ERROR, "Monitoring subsystem unexpected error: {0}"}
    };
}
