/*
 * Collects the string keys under which stack components store and read values in message and
 * context property maps. Most keys start with the $IS. prefix, and several are built by appending
 * segments to a parent key, so changing a parent changes every key derived from it.
 */
package com.wm.app.b2b.server.wss;

public interface ContextPropertyKeys {
    /**
     * These four keys carry no prefix, so they are the exact strings shown.
     */
    public static final String USE = "use";
    public static final String STYLE = "style";
    public static final String SERVICE_PIPELINE = "servicePipeline";
    public static final String CUSTOM_CONTENT_TYPE = "CUSTOM_CONTENT_TYPE";

    /*
     * Axis2 Context property keys
     */
    public static final String KEY_PREFIX = "$IS.";
    /**
     * Derived keys nest under this one: WSD_NAME is $IS.WSD.NAME and WSD_SERVICE_NAME is
     * $IS.WSD.SERVICE.NAME.
     */
    public static final String WSD = KEY_PREFIX + "WSD";
    public static final String WSD_NAME = WSD + ".NAME";
    public static final String WSD_SERVICE_NAME = WSD + ".SERVICE.NAME";
    /**
     * BINDER_NAME extends this to $IS.BINDER.NAME, while BINDING is a separate key and is not
     * derived from BINDER.
     */
    public static final String BINDER = KEY_PREFIX + "BINDER";
    public static final String BINDER_NAME = BINDER + ".NAME";
    public static final String BINDING = KEY_PREFIX + "BINDING";
    public static final String PORT_TYPE = KEY_PREFIX + "PORT.TYPE";
    public static final String OPERATION = KEY_PREFIX + "OPERATION";
    /**
     * Like this key, the two qualified name parts below extend $IS.OPERATION, giving
     * $IS.OPERATION.NAMESPACE.NAME and $IS.OPERATION.LOCAL.NAME.
     */
    public static final String OPERATION_NAME = OPERATION + ".NAME";
    public static final String OPERATIONQNAME_NAMESPACENAME = OPERATION + ".NAMESPACE.NAME";
    public static final String OPERATIONQNAME_LOCALNAME = OPERATION + ".LOCAL.NAME";
    public static final String RPC_METHOD_NAME = KEY_PREFIX + "RPC.METHOD.NAME";
    public static final String SOAP_VERSION = KEY_PREFIX + "SOAP.VERSION";
    public static final String SOAP_ACTION = KEY_PREFIX + "SOAP.ACTION";
    public static final String INBOUND = KEY_PREFIX + "INBOUND";
    public static final String ORIGINAL_EXCEPTION = KEY_PREFIX + "ORIGINAL.EXCEPTION";

    public static final String ACCESS_DENIED_KEY = KEY_PREFIX+ "ACCESS.DENIED";

    /*
     * JAX-WS Context property keys
     */
    public static final String HANDLER_CHAIN = KEY_PREFIX + "Handler.Chain";
    public static final String SECURITY_CONTEXT = KEY_PREFIX + "SECURITY.CONTEXT";

    public static final String SERVICE_FAULT_PROCESSED = KEY_PREFIX + "SERVICE.FAULT.PROCESSED";
    /*
     * IS HTTP context property key
     */
    public static final String HTTP_CONTEXT = KEY_PREFIX + "HTTP.CONTEXT";

    /*
     * IS Context property keys for asynchronous call
     */
    public static final String IS_HANDLING_ASYNCHRONOUS_RESPONSE = KEY_PREFIX +"HANDLING.ASYNCHRONOUS.RESPONSE";

    /*
     * IS Context property keys for async response
     */
    public static final String RESPONSE_ENDPOINT_ALIAS = KEY_PREFIX + "RESPONSE.ENDPOINT.ALIAS";

    public static final String TRANSPORT_INFO_BEAN = KEY_PREFIX + "TRANSPORT.INFO.BEAN";

    public static final String HTTPS_KEY_AND_CERT = KEY_PREFIX + "HTTPS.KEY.AND.CERT";

    /**
     * The value ends in CREDENTIALS, plural, although the constant name is singular, so lookups
     * should use the constant rather than a retyped string.
     */
    public static final String HTTPS_CLIENT_SECURITY_CREDENTIAL = KEY_PREFIX + "HTTPS.CLIENT.SECURITY.CREDENTIALS";
	/**
	* The key to store endpoint reference alias name in message context properties.
	*/
	public static final String ENDPOINT_ALIAS_NAME = ContextPropertyKeys.KEY_PREFIX+ "ENDPOINT.ALIAS.NAME";

}
