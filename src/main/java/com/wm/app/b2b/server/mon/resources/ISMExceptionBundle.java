/*
 * Supplies the message and label text for a monitoring resource bundle, keyed by the numeric
 * strings "9900" through "9965". Each public String constant is a lookup key, and the static
 * contents table pairs every key with its text. Some texts take positional arguments such as {0}
 * and {1}. The inherited B2BListResourceBundle reads that table through getContents, while
 * getFacility and getProdComponent report the major code 93 and the component "E" that go with
 * these messages. Adding a message means declaring a new key constant and adding a matching row to
 * contents.
 */
package com.wm.app.b2b.server.mon.resources;

import com.wm.util.B2BListResourceBundle;

public class ISMExceptionBundle extends B2BListResourceBundle {

	/**
	 * Facility number reported by getFacility, grouping every message in this bundle under one
	 * major code.
	 */
	public static final int MAJOR_CODE = 93;

	/**
	 * Kept as an int rather than a key string, and set one below the first key 9900, so it does
	 * not collide with any row in contents.
	 */
	public static final int JAVA_EXCEPTION_MINORCODE = 9899;
	/**
	 * Component letter returned by getProdComponent.
	 */
	public static final String PROD_COMPONENT = "E"; //$NON-NLS-1$

	/**
	 * Each key is the decimal text of its number, so this one is the string "9900". Lookups must
	 * use these strings, not ints, and every number must stay unique across the bundle.
	 */
	public static final String UNKNOWN_PACKAGE = String.valueOf(9900);
	public static final String UNKNOWN_PORT = String.valueOf(9901);
	public static final String SERVICE_EXCEPTION = String.valueOf(9902);
	public static final String UNIMPLEMENTED_EXCEPTION = String.valueOf(9903);
	public static final String UNKNOWN_SESSION = String.valueOf(9904);
	public static final String RIP_PROXY_SERVER = String.valueOf(9905);
	public static final String RIP_INTERNAL_SERVER = String.valueOf(9906);
	public static final String NOT_RIP = String.valueOf(9907);
	public static final String INVALID_PARAMETER = String.valueOf(9908); // invalid parameter for service 
	public static final String IMPL_VENDOR = String.valueOf(9909);

	/**
	 * Display names for the listener kinds; they are labels rather than error text, so none of
	 * them takes arguments.
	 */
	public static final String IS_HTTP_LISTENER = String.valueOf(9910);
	public static final String IS_HTTPS_LISTENER = String.valueOf(9911);
	public static final String IS_FTP_LISTENER = String.valueOf(9912);
	public static final String IS_EMAIL_LISTENER = String.valueOf(9913);
	public static final String IS_SOCKET_LISTENER = String.valueOf(9914);
	
	public static final String IS_SERVER = String.valueOf(9915);
	public static final String IS_PACKAGE = String.valueOf(9916);
	public static final String CONTACT_LOCATION = String.valueOf(9917);
	
	public static final String PROXY_HTTP = String.valueOf(9918);
	public static final String LOADBAL_HTTP = String.valueOf(9919);
	public static final String REGULAR_HTTP = String.valueOf(9920);
	/**
	 * Template joining two arguments with a colon; with arguments "alpha" and "beta" the text
	 * becomes "alpha:beta".
	 */
	public static final String OBJECT_LOCATION = String.valueOf(9921);
	
	/**
	 * Status labels for a monitored object, each a single upper-case word with no arguments.
	 */
	public static final String OBJECT_STATUS_OPERATIONAL = String.valueOf(9922);
	public static final String OBJECT_STATUS_INACTIVE = String.valueOf(9923);
	public static final String OBJECT_STATUS_FAILED = String.valueOf(9924);
	public static final String OBJECT_STATUS_UNKNOWN = String.valueOf(9925);
	
	public static final String PRODUCT_VENDOR = String.valueOf(9926);
	public static final String PRODUCT_SUITE = String.valueOf(9927);
	public static final String PRODUCT_RESOURCE = String.valueOf(9928);
	
	/**
	 * Labels for service kinds; UNK_SERVICE_TYPE maps to the text Unknown.
	 */
	public static final String JAVA_SERVICE_TYPE = String.valueOf(9929);
	public static final String FLOW_SERVICE_TYPE = String.valueOf(9930);
	public static final String WIDL_SERVICE_TYPE = String.valueOf(9931);
	public static final String SPEC_SERVICE_TYPE = String.valueOf(9932);
	public static final String UNK_SERVICE_TYPE = String.valueOf(9933);
	
	public static final String INEXISTENT_SERVICE = String.valueOf(9934); //exceptions - non existent resources
	public static final String INEXISTENT_PACKAGE = String.valueOf(9935); 
	public static final String INEXISTENT_PORT = String.valueOf(9936); 

	// event type names
	public static final String SERVICE_EXCEPTION_EVENT = String.valueOf(9937);
	public static final String SERVER_SHUTDOWN_EVENT = String.valueOf(9938);
	public static final String AUTH_DENIED_EVENT = String.valueOf(9939);

	/**
	 * Labels for the three client-certificate settings of an HTTPS listener: require, request or
	 * none.
	 */
	public static final String HTTPS_LISTENER_REQUIRE_CERT = String.valueOf(9940);	
	public static final String HTTPS_LISTENER_REQUEST_CERT = String.valueOf(9941);
	public static final String HTTPS_LISTENER_NOT_REQ_CERT = String.valueOf(9942);

	public static final String IS_SERVICE = String.valueOf(9943);
	public static final String IS_CLUSTER = String.valueOf(9944);
	
	// lb strategy
	public static final String IS_LB_RR = String.valueOf(9945);	
	public static final String IS_LB_MINQ = String.valueOf(9946);	

	/**
	 * Mail protocol labels, given as IMAP and POP3.
	 */
	public static final String IMAP_SERVER = String.valueOf(9947);	
	public static final String POP_SERVER = String.valueOf(9948);	
	public static final String IS_REPOV2 = String.valueOf(9949);	
	/**
	 * Same two-argument colon pattern as OBJECT_LOCATION, but kept under its own key so either
	 * text can change alone.
	 */
	public static final String IS_SERVER_NAME = String.valueOf(9950);
	
	public static final String REPOV2_PRODUCT_RESOURCE = String.valueOf(9951);
	
	/**
	 * Error templates that take a single argument, the resource name or exception text, inserted
	 * at {0}.
	 */
	public static final String ACCESS_DENIED = String.valueOf(9952);
	public static final String JAVA_EXCEPTION = String.valueOf(9953);
	public static final String INEXISTENT_RESOURCE = String.valueOf(9954);
	
	public static final String ALARM_EVENT = String.valueOf(9955);
	public static final String SERVER_ERROR_EVENT = String.valueOf(9956);	
	public static final String WSDL_EVENT = String.valueOf(9957);
	public static final String PACKAGE_EVENT = String.valueOf(9958);
	public static final String PORT_EVENT = String.valueOf(9959);
	
	// broker listener
	public static final String IS_BROKER = String.valueOf(9960);
	/**
	 * Takes two arguments joined by an at sign, the same shape as BROKER_NAME.
	 */
	public static final String IS_BROKER_DESC = String.valueOf(9961);
	
	// cluster event
	public static final String CLUSTER_EVENT = String.valueOf(9962);
	
	/**
	 * Broker name built from two arguments around an at sign, followed by the two connection-state
	 * labels.
	 */
	public static final String BROKER_NAME = String.valueOf(9963);
	public static final String BROKER_STATUS_CONNECTED = String.valueOf(9964);
	public static final String BROKER_STATUS_NOT_CONNECTED = String.valueOf(9965);

	/**
	 * No-argument constructor; the bundle keeps no instance state, because all of its data is
	 * static.
	 */
	public ISMExceptionBundle() {
	}

	/**
	 * Returns the shared component letter, so every instance gives the same value.
	 */
	public String getProdComponent() {
		return PROD_COMPONENT;
	}
	
	/**
	 * Reports MAJOR_CODE as the facility for the messages in this bundle.
	 */
	public int getFacility() {
		return MAJOR_CODE;
	}

	/**
	 * Returns the static contents array itself rather than a copy, so every instance shares one
	 * table and a change made by a caller would be seen by all instances.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Rows of {key, text}. Each key constant declared above appears here exactly once, and a
	 * constant without a row would have no text to look up. Rows follow the order in which the
	 * keys are declared.
	 */
	static final Object[][] contents = {
		{UNKNOWN_PACKAGE, "Unknown package: {0}"},
		{UNKNOWN_PORT, "Unknown port: {0}"},
		{SERVICE_EXCEPTION, "Error occurred while invoking a service : {0}"},
		{UNIMPLEMENTED_EXCEPTION, "Not implemented"},
		{UNKNOWN_SESSION, "Unknown session: {0}"},
		{RIP_PROXY_SERVER, "Enterprise Gateway Proxy Server"},
		{RIP_INTERNAL_SERVER, "Enterprise Gateway Internal Server"},
		{NOT_RIP, "Not configured for Enterprise Gateway"},
		{INVALID_PARAMETER, "Parameter {0} specified for method is invalid"},

		{IMPL_VENDOR, "ExampleVendor"},
		
		{IS_HTTP_LISTENER, "Integration Server HTTP Listener"},
		{IS_HTTPS_LISTENER, "Integration Server HTTPS Listener"},
		{IS_FTP_LISTENER, "Integration Server FTP Listener"},
		{IS_EMAIL_LISTENER, "Integration Server Email Listener"},
		{IS_SOCKET_LISTENER, "Integration Server Socket Listener"},
		
		{IS_SERVER, "Integration Server"},
		{IS_PACKAGE, "Integration Server Package"},
		{CONTACT_LOCATION, "http://www.examplevendor.example"},
		
		{PROXY_HTTP, "Proxy HTTP Listener"},
		{LOADBAL_HTTP, "Load Balancing HTTP Listener"},
		{REGULAR_HTTP, "Plain HTTP Listener"},
		{OBJECT_LOCATION, "{0}:{1}"},
		
		{OBJECT_STATUS_OPERATIONAL, "OPERATIONAL"},
		{OBJECT_STATUS_INACTIVE, "INACTIVE"},
		{OBJECT_STATUS_FAILED, "FAILED"},
		{OBJECT_STATUS_UNKNOWN, "UNKNOWN"},
		
		{PRODUCT_VENDOR, "ExampleVendor"},
		{PRODUCT_SUITE, "ExampleVendor"},
		{PRODUCT_RESOURCE, "Integration Server"},
		
		{JAVA_SERVICE_TYPE, "Java"},
		{FLOW_SERVICE_TYPE, "Flow"},
		{WIDL_SERVICE_TYPE, "Widl"},
		{SPEC_SERVICE_TYPE, "Specification"},
		{UNK_SERVICE_TYPE, "Unknown"},
		{INEXISTENT_SERVICE, "Service {0} doesn't exist or was removed."},
		{INEXISTENT_PACKAGE, "Package {0} doesn't exist or was removed."},
		{INEXISTENT_PORT, "Port {0} doesn't exist or was removed."},

		{SERVICE_EXCEPTION_EVENT, "Service Exception Event"},
		{SERVER_SHUTDOWN_EVENT, "Server Shutdown Event"},
		{AUTH_DENIED_EVENT, "Authorization Denied Event"},

		{HTTPS_LISTENER_REQUIRE_CERT, "Requires"},
		{HTTPS_LISTENER_REQUEST_CERT, "Request"},
		{HTTPS_LISTENER_NOT_REQ_CERT, "None"},
		
		{IS_SERVICE, "Integration Server Service"},
		{IS_CLUSTER, "Integration Server Cluster"},
		
		{IS_LB_RR, "Round Robin Load Balancing"},
		{IS_LB_MINQ, "Minimum Pending Request Load Balancing"},
		
		{IMAP_SERVER, "IMAP"},
		{POP_SERVER, "POP3"},
		
		{IS_REPOV2, "Repository Server V2"},
		{IS_SERVER_NAME, "{0}:{1}"},
		{REPOV2_PRODUCT_RESOURCE, "Repository Server"},
		
		{ACCESS_DENIED, "Access was denied to resource {0}"},
		{JAVA_EXCEPTION, "A Java exception occurred {0}"},
		{INEXISTENT_RESOURCE, "Resource {0} doesn't exist or was removed."},
		
		{ALARM_EVENT, "IS Alarm Event"},
		{SERVER_ERROR_EVENT, "IS Error Event"},
		{WSDL_EVENT, "IS WSDL Generation Event"},
		
		{PACKAGE_EVENT, "Package Event"},
		{PORT_EVENT, "Port Event"},
		{IS_BROKER, "Broker"},
		{IS_BROKER_DESC, "Transport via Broker {0}@{1}"},
		{CLUSTER_EVENT, "Cluster Event"},
		{BROKER_NAME, "{0}@{1}"},
		{BROKER_STATUS_CONNECTED, "Connected"},
		{BROKER_STATUS_NOT_CONNECTED, "Not Connected"}
		
	};
}
