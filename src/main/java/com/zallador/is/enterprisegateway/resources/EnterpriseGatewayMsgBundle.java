/*
 * Holds the gateway's log and debug texts as a key-to-message table. Each int constant is a
 * message number, and its text sits in contents under the string key "149." followed by that
 * number, 149 being the facility that getFacility returns. The SQL injection processor, for
 * example, looks up "149.25" and fills {0} with the selected database, and logs message 4 under
 * facility 149 with the filter name. Placeholders {0}, {1} and onward are filled from the
 * formatting arguments in order.
 */
package com.zallador.is.enterprisegateway.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Server-level and debugging messages found in the Enterprise Gateway logs. 
 */
public class EnterpriseGatewayMsgBundle  extends B2BListResourceBundle
{
	/**
	 * The number after "149." in each contents key matches one of these constants; 10 is used by
	 * neither, so the numbers run 1 to 9 and then 11 to 41.
	 */
	public static final int MESSAGE_SIZE_FILTER_FAILED     		 	 		= 1;
	/**
	 * Numbers 2 to 4 are the debug trace texts for the start of rule-set, rule and filter
	 * processing; 4 takes the filter name as {0}.
	 */
	public static final int DEBUG_RULE_SET_PROCESSING_START        		 	= 2;
	public static final int DEBUG_RULE_PROCESSING_START    		 			= 3;
	public static final int DEBUG_FILTER_PROCESSING_START        			= 4;
	/**
	 * 5 and 6 are rule-violation texts, with and without the filter name and failure detail.
	 */
	public static final int ERROR_RULE_WITH_FILTER_FAILED          		 	= 5;
	public static final int ERROR_RULE_WITHOUT_FILTER_FAILED          		= 6;
	/**
	 * 7 to 18, other than 16, are Denial of Service texts; 9 and 15 take a block duration in
	 * minutes, and 14 and 18 take a request limit with a window in seconds.
	 */
	public static final int DOS_IP_FAILED    			 					= 7;
	public static final int DOS_IP_UNBLOCK        		 					= 8;
	public static final int DOS_IP_BLOCK     				 			 	= 9;
	public static final int DOS_IP_IN_PROGRESS_EXCEEDED         			= 11;
	public static final int DOS_CLEANUP        							 	= 12;
	public static final int DOS_GLOBAL_FAILED          		 				= 13;
	public static final int DOS_IP_REQUEST_LIMIT_EXCEEDED        			= 14;
	public static final int DOS_GLOBAL_IP_BLOCK        			 			= 15;
	/**
	 * 16 has no placeholder; its text reports an absent OAuth token.
	 */
	public static final int OAUTH_FILTER_FAILED        			 			= 16;
	public static final int DOS_GLOBAL_IN_PROGRESS_EXCEEDED					= 17;
	public static final int DOS_GLOBAL_REQUEST_LIMIT_EXCEEDED				= 18;
	/**
	 * 19 takes the header name; 20 needs five arguments, {0} to {4}: a version, two words that
	 * complete the phrase after "is", an application name and a device type.
	 */
	public static final int MOBILE_APP_HEADER_MISSING						= 19;
	public static final int MOBILE_APP_FILTER_FAILED						= 20;
	/**
	 * 21 to 24 map to bare comparison phrases such as "equal to" rather than full sentences.
	 */
	public static final int EQUALS       									= 21;
	public static final int LESS_THAN  									    = 22;
	public static final int GREATER_THAN   									= 23;
	public static final int NOT_EQUALS      								= 24;
	/**
	 * 25 is raised by the database-specific check and names the database in {0}; 26 is raised by
	 * the standard XML and SOAP check and takes no argument.
	 */
	public static final int DB_SQL_INJECTION_FILTER_FAILED                  = 25;
	public static final int STD_SQL_INJECTION_FILTER_FAILED                 = 26;
	/**
	 * 27 to 32 are validation texts for filter settings: parameter names, filter and database
	 * selection, and ICAP host, port and service.
	 */
	public static final int INVALID_PARAMETER_NAME                 			= 27;
	public static final int INVALID_FILTER_SELECTION                 		= 28;
	public static final int INVALID_DB_SELECTION                 			= 29;
	public static final int INVALID_ICAP_HOST								= 30;
	public static final int INVALID_ICAP_PORT								= 31;
	public static final int INVALID_ICAP_SERVICE							= 32;
	/**
	 * 33 to 36 cover the anti-virus result and custom filter service nodes; 36 takes the service
	 * name and the specification it must follow.
	 */
	public static final int ANTI_VIRUS_SCAN_FILTER_FAILED					= 33;
	public static final int INVALID_NODE 									= 34;
	public static final int INVALID_NODE_TYPE								= 35;
	public static final int	NOT_ADHERING_TO_SPEC							= 36;
	/**
	 * 37 takes a user and a service name, and its text reports an invalid user for invoking that
	 * service.
	 */
	public static final int	INVOKE_SERVICE_EXCEPTION						= 37;
	/**
	 * 38 to 41 are custom filter outcomes; 41 needs four arguments: rule, service, user and
	 * failure text.
	 */
	public static final int CUSTOM_FILTER_FAILED							= 38;
	public static final int CUSTOM_FILTER_INVALID_ACTION					= 39;
	public static final int CUSTOM_FILTER_ACTION_UNSUPPORTED				= 40;
	public static final int CUSTOM_SERVICE_INVOCATION_FAILED				= 41;
	
	//Constants for Alert Notifier
	public static final int	ALERT_NOTIFIER_NOTIFICATION_ERROR				= 501;
	/**
	 * The alert-notifier numbers 501 to 505 use the same "149." key form; 503 to 505 take the rule
	 * name as {0}, 501 takes the rule name and exception detail, and 502 the invoked target and
	 * exception detail.
	 */
	public static final int	ALERT_NOTIFIER_INVOKE_ERROR						= 502;
	public static final int	ALERT_NOTIFIER_NO_ALERT_OPTION_FOUND			= 503;
	public static final int	ALERT_NOTIFIER_INVALID_SMTP_SERVER_CONFIGURATION = 504;
	public static final int	ALERT_NOTIFIER_SEND_NOTIFICATION_START			= 505;
		
	/**
	 * Same component and facility values as the exception bundle.
	 */
	public String getProdComponent() {
        return "S";
    }

    /**
     * Every key in contents begins with "149.", matching this facility number.
     */
    public int getFacility() {
        return 149;
    }
    
    /**
     * Returns the static contents array itself rather than a copy.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
	 * The list of "key,value" pairs for debugging messages, unexpected 
     * exceptions, and server-related messages.
	 */
	
	static final Object[][] contents = 
    {
		{
			"149.501"
           ,"Exception occurred while sending a notification for Enterprise Gateway rule \"{0}\": {1}." 
		}
		,{
			"149.502"
           ,"Exception occurred while invoking \"{0}\": {1}." 
		}
		,{
			"149.503"
           ,"Alert notification for Enterprise Gateway rule \"{0}\" was not sent. No alert options were found for the rule." 
		}
		,{
			"149.504"
	   ,"Alert notification for Enterprise Gateway rule \"{0}\" was not sent. SMTP server configuration is not valid." 
		}
		,{
			"149.505"
	   ,"Sending alert notification for Enterprise Gateway rule \"{0}\"." 
		}      	
    	,{
            "149.1"
           ,"Message size exceeded the limit of {0} MB." 
    	}
    	,{
            "149.7"
           ,"Denial of Service by IP address limit was reached for IP address {0}." 
    	}
    	,{
            "149.8"
           ,"IP address {0} is unblocked." 
    	}
    	,{
            "149.9"
           ,"IP address {0} is blocked for a duration of {1} minutes." 
    	}    	
    	,{
            "149.11"
           ,"Requests from IP address {0} have exceeded the maximum in-progress limit of {1}." 
    	}    	
    	,{
            "149.14"
           ,"Requests from IP address {0} have exceeded the maximum request limit of {1} in {2} seconds." 
    	}
    	,{
            "149.13"
           ,"Global Denial of Service limits were reached: {0}." 
    	}
    	,{
            "149.15"
           ,"Requests from all IP addresses will be blocked for a duration of {0} minutes." 
    	}
    	,{
            "149.17"
           ,"Maximum in-progress limit of {0} has been exceeded." 
    	}
    	,{
            "149.18"
           ,"Maximum requests limit of {0} in {1} seconds has been exceeded." 
    	}	    	    	    	    	
        ,{
            "149.2"
           ,"Enterprise Gateway rules processing has started on URL {0} and IP address {1} at time {2}." 
    	}    		        	
    	,{
            "149.3"
           ,"Processing Enterprise Gateway rule \"{0}\"." 
    	}    	    	
    	,{
            "149.4"
           ,"Processing Enterprise Gateway rule filter \"{0}\"." 
    	}   
    	,{
            "149.12"
           ,"Denial of Service clean-up task has executed." 
    	}   
    	,{
            "149.5"
           ,"A rule violation occurred for Enterprise Gateway rule \"{0}\" for filter \"{1}\": {2}." 
    	}  
    	,{
            "149.6"
           ,"A rule violation occurred for Enterprise Gateway rule \"{0}\"." 
    	} 
    	,{
            "149.16"
           ,"OAuth token is not present in the request header." 
    	} 
    	,{
            "149.19"
           ,"The header \"{0}\" is not present in the request header." 
    	} 
    	,{
            "149.20"
           ,"Mobile application version {0} is {1} {2} for application \"{3}\" and device type \"{4}\"." 
    	} 
    	,{
            "149.23"
           ,"greater than" 
    	}
        ,{
            "149.22"
           ,"less than" 
    	} 
    	,{
            "149.21"
           ,"equal to" 
    	} 
    	,{
        	"149.24"
            ,"not equal to" 
    	} 
    	,{
            "149.25"
           ,"Possible SQL injection threat for {0} database" 
    	} 
    	,{
            "149.26"
           ,"Possible SQL injection threat detected with the incoming payload." 
    	} 
    	,{
            "149.27"
           ,"Invalid parameter name {0}. Specify only $, _, and alphanumeric characters as part of parameter name." 
    	} 
    	,{
        	"149.28"
            ,"Enable Database-Specific SQL Injection Protection or Standard SQL Injection Protection or both to enable SQL Injection Protection Filter." 
    	} 
    	,{
        	"149.29"
            ,"Specify a valid database to enable Database-Specific SQL Injection Protection. Valid options are DB2, Oracle, SQL Server, or MySQL." 
    	} 
    	,{
        	"149.30"
            ,"Please enter a valid ICAP host name/IP." 
    	}
    	,{
        	"149.31"
        	,"Invalid ICAP Port {0}." 
    	}
    	,{
        	"149.32"
        	,"Please enter a valid ICAP Service." 
    	}
    	,{
            "149.33"
           ,"Incoming payload contains malicious content" 
    	}
    	,{
            "149.34"
           ,"{0} is not a valid node for the custom filter service." 
    	}
    	,{
            "149.35"
           ,"The node \"{0}\" does not exist or is not a valid service node for custom filter."
    	}
    	,{
            "149.36"
           ,": Invalid service \"{0}\". The service should adhere to the specification \"{1}\"" 
    	}
    	,{
            "149.37"
           ,"Invalid user: {0}. The specified user must exist and should be assigned the appropriate ACL to invoke the service: {1}" 
    	}
    	,{
            "149.38"
               ,"Enterprise Gateway Server did not forward the request to the internal server because the custom filter service returned the value of the forwardRequest parameter as false." 
    	}
    	,{
            "149.39"
               ,"Custom filter \"{0}\" of Enterprise Gateway rule \"{1}\" is disabled because custom filter does not support alert action." 
    	}
    	,{
            "149.40"
               ,"Enterprise Gateway rule with an enabled custom filter supports only Deny Request and Alert action." 
    	}
    	,{
            "149.41"
               ,"Custom filter of Enterprise Gateway rule \"{0}\" executed service \"{1}\" as user \"{2}\" failed with \"{3}\"."  
    	}
    };
}
