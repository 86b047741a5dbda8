/*
 * Holds the verbose exception texts for the gateway rules interface as a key-to-message table:
 * each constant names a key, and contents pairs that key with a text whose {0} slot takes a rule,
 * application, device, condition, version or service name. getProdComponent and getFacility report
 * the same component and facility values as the log message bundle.
 */
package com.zallador.is.enterprisegateway.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Verbose exception messages found in the Enterprise Gateway rules interface.
 */
public class EnterpriseGatewayExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are the decimal strings "9001" to "9010", with no facility prefix; a new message needs
	 * both a constant here and a matching pair in contents, or no text exists for its key.
	 */
	public static final String DUPLICATE_RULE_NAME          = String.valueOf(9001);
	public static final String RULE_NOT_FOUND               = String.valueOf(9002);
	public static final String MOBILE_APP_NO_DEVICE         = String.valueOf(9003);
	public static final String MOBILE_APP_NOT_FOUND         = String.valueOf(9004);
	public static final String MOBILE_DEVICE_NOT_FOUND      = String.valueOf(9005);
	public static final String CONDITION_NOT_SUPPORTED      = String.valueOf(9006);
	public static final String MOBILE_APP_INVALID_VERSION   = String.valueOf(9007);
	public static final String MOBILE_APP_UPDATE_FAILED     = String.valueOf(9008);
	public static final String MOBILE_DEVICE_UPDATE_FAILED  = String.valueOf(9009);
	public static final String ALERT_OPTION_INVALID_SERVICE_NAME = String.valueOf(9010);

		
	public String getProdComponent() {
        return "S";
    }

    /**
     * Facility 149, the same number the message bundle uses as its key prefix.
     */
    public int getFacility() {
        return 149;
    }
    
    /**
     * Hands back the static contents array itself, not a copy.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
	 * The list of "key,value" pairs for verbose exceptions.
	 */
	static final Object[][] contents = 
		{
			{
				DUPLICATE_RULE_NAME
				,"Enterprise Gateway rule \"{0}\" already exists."
			}
			,{
				RULE_NOT_FOUND
				,"Enterprise Gateway rule \"{0}\" was not found"
			}
			,{
				MOBILE_APP_NO_DEVICE
				,"Mobile application protection filter conditions were not specified."
			}
			,{
				MOBILE_APP_NOT_FOUND
				,"Mobile application \"{0}\" was not found."
			}
			,{
				MOBILE_DEVICE_NOT_FOUND
				,"Mobile device type \"{0}\" was not found."
			}
			,{
				CONDITION_NOT_SUPPORTED
				,"Condition \"{0}\" is not supported."
			}
			,{
				MOBILE_APP_INVALID_VERSION
				,"Mobile application version \"{0}\" is not valid."
			}
			,{
				MOBILE_APP_UPDATE_FAILED
				,"Mobile applications list was not updated. The following applications are specified in one or more rules: {0}."
			}
			,{
				MOBILE_DEVICE_UPDATE_FAILED
				,"Device types list was not updated. The following device types are specified in one or more rules: {0}."
			}
			,{
				ALERT_OPTION_INVALID_SERVICE_NAME
				,"Service name \"{0}\" is not valid."
			}
		};
}
