/*
 * Defines error codes and English patterns for web service stack failures. These cover missing
 * endpoint or transport data, writing and compressing HTTP responses, SOAP over JMS send and
 * receive, descriptor deployment, connector execution and reliable-messaging sequence states. The
 * constants supply the keys, and the static table pairs each key with its pattern. The three
 * overrides expose the table, the facility and product component "S".
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class includes webMethods Message Codes and associated
 * error messages for the server.b2b.ws (code facility value of 141)
 */
public class WebServiceStackExceptionBundle extends B2BListResourceBundle {
  // WebServiceStackException message codes
    public static final String NO_ENDPOINT                        = String.valueOf(9101);
    public static final String NO_TRANSPORT                       = String.valueOf(9102);
    public static final String NO_FORMATTER                       = String.valueOf(9103);
    public static final String UNABLE_TO_COMPRESS_RESPONSE        = String.valueOf(9104);
    public static final String UNABLE_TO_WRITE_RESPONSE        = String.valueOf(9105);
    public static final String RESPONSE_CANNOT_BE_NULL       = String.valueOf(9106);
    public static final String UNSUPPORTED_ENCODING             = String.valueOf(9107);
    /**
     * The pattern takes the HTTP error code as {0} and the message as {1}. For example, 404 and
     * "Not Found" give "An HTTP transport error occured.  Error Code: 404, Error Message: Not
     * Found ".
     */
    public static final String TRANSPORT_ERROR             = String.valueOf(9108);
    public static final String ACCESS_DENIED             = String.valueOf(9109);
    public static final String CANT_REWRITE_WSDL = String.valueOf(9110);
    /**
     * Numbering jumps here. The JMS header and timeout codes sit at 9190 and 9191 and the
     * producer-close code at 9199, leaving the numbers between unused before the SOAP-JMS group
     * starts at 9200.
     */
    public static final String INVALID_JMS_HEADER       = String.valueOf(9190);
    /**
     * {0} is the wait, in milliseconds, that passed with no reply found.
     */
    public static final String RESPONSE_TIMEOUT       = String.valueOf(9191);
    public static final String ERROR_CLOSING_JMS_PRODUCER       = String.valueOf(9199);

    /**
     * Codes 9200 to 9210 cover creating, sending and replying to SOAP-JMS messages, retrieving
     * endpoint references, and deploying or running descriptors. Most put the underlying detail or
     * cause in their last placeholder.
     */
    public static final String UNABLE_TO_CREATE_SOAPJMS      = String.valueOf(9200);
    public static final String UNABLE_TO_SEND_SOAPJMS        = String.valueOf(9201);
    public static final String UNABLE_TO_SEND_SOAPJMS_REPLY  = String.valueOf(9202);
    public static final String UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY = String.valueOf(9203);
    public static final String UNABLE_TO_SEND_MISSING_CONFIGURATION  = String.valueOf(9204);
    public static final String UNABLE_TO_RETRIEVE_EPR_USING_WSE = String.valueOf(9205);
    public static final String CONSUMER_FAILED_TO_CREATE_CONTEXT = String.valueOf(9206);
    public static final String CONSUMER_FAILED_TO_CREATE_CONTEXT_READ_ERROR = String.valueOf(9207);
    public static final String COULD_NOT_DEPLOY_WSD = String.valueOf(9208);
    /**
     * Unlike COULD_NOT_EXECUTE_WSC, {1} here is the ID of the WS-Policy that was not found, not a
     * cause.
     */
    public static final String COULD_NOT_EXECUTE_WSC_AS_POLICY_NOT_FOUND = String.valueOf(9209);
    public static final String COULD_NOT_EXECUTE_WSC = String.valueOf(9210);
    
    public static final String SERVER_NON_SOAP_RESPONSE           = String.valueOf(9211);
    /**
     * {0} is the header name. The message states that the header is left out because transport
     * headers must be Strings.
     */
    public static final String INVALID_HEADER_TYPE                   = String.valueOf(9212);
    
    /**
     * All five reliable-messaging codes use {0} for the sequence. The four sequence-state codes
     * from here also use {1} for the endpoint URI, so they take the same two arguments.
     */
    public static final String WSRM_UNKNOWN_SEQUENCE       = String.valueOf(9213);
    public static final String WSRM_DUPLICATE_SEQUENCE       = String.valueOf(9214);
    public static final String WSRM_CLOSED_SEQUENCE       = String.valueOf(9215);
    public static final String WSRM_TERMINATED_SEQUENCE       = String.valueOf(9216);
    public static final String WSRM_POLICY_NOT_ENABLED    = String.valueOf(9217);

    @Override
    public String getProdComponent() {
        return "S";
    }

    /**
     * This facility sets the bundle apart from the facility 26 service bundles, whose codes 9101
     * to 9115 overlap this range.
     */
    @Override
    public int getFacility(){ return 141; }

    /**
     * Returns the static array itself, so every caller shares one table.
     */
    @Override
    public Object[][] getContents() {
      return contents;
    }

   /**
    * Each of the 31 rows pairs one constant with its pattern, in the order the constants are
    * declared.
    */
   static final Object[][] contents = {
   {NO_ENDPOINT,"Both the TO and MessageContext.TRANSPORT_OUT property are null, so nowhere to send"},
   {NO_TRANSPORT, "No transport info in MessageContext"},
   {NO_FORMATTER,"No MessageFormatter in MessageContext"},
   {UNABLE_TO_COMPRESS_RESPONSE,"Could not compress response"},
   {UNABLE_TO_WRITE_RESPONSE,"An error occured writing the response to an HTTP request."},
   {RESPONSE_CANNOT_BE_NULL,"Received a null response."},
   {UNSUPPORTED_ENCODING,"Received unsupported content-encoding: {0}"},
   {TRANSPORT_ERROR,"An HTTP transport error occured.  Error Code: {0}, Error Message: {1} "},
   {ACCESS_DENIED,"Access Denied"},
   {CANT_REWRITE_WSDL,"Unable to rewrite WSDL to publish to WS Stack "},
   {INVALID_JMS_HEADER,"Invalid JMS header property name: {0}"},
   {RESPONSE_TIMEOUT,"JMS timeout; no response message found in {0} ms."},
   {ERROR_CLOSING_JMS_PRODUCER,"Unable to close SOAP-JMS message producer: {0}"},
   {UNABLE_TO_CREATE_SOAPJMS,"Unable to create SOAP-JMS message: {0}"},
   {UNABLE_TO_SEND_SOAPJMS,"Unable to send SOAP-JMS message: {0}"},
   {UNABLE_TO_SEND_SOAPJMS_REPLY,"Unable to send SOAP-JMS response message: {0}"},
   {UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY,"Unable to process the SOAP-JMS request-reply message: {0}"},
   {UNABLE_TO_SEND_MISSING_CONFIGURATION,"Unable to send SOAP-JMS message. Required configuration is missing: {0}"},
   {UNABLE_TO_RETRIEVE_EPR_USING_WSE,"Unable to retrieve EPR using WsEndpoint {0}: {1})"},
   {CONSUMER_FAILED_TO_CREATE_CONTEXT,"Consumer failed to create MessageContext: {0})"},
   {CONSUMER_FAILED_TO_CREATE_CONTEXT_READ_ERROR,"Consumer failed to create MessageContext. Unable to read SOAP envelope: {0}"},
   {COULD_NOT_DEPLOY_WSD,"Could not deploy the Web service descriptor {0}. Cause: {1}"},
   {COULD_NOT_EXECUTE_WSC_AS_POLICY_NOT_FOUND,"Could not execute the connector for Web service descriptor {0} because Integration Server cannot find the WS-Policy with ID {1}"},
   {COULD_NOT_EXECUTE_WSC,"Could not execute the connector for Web service descriptor {0}. Cause: {1}"},
   {SERVER_NON_SOAP_RESPONSE,"Received a plain text response: {0}"},
   {INVALID_HEADER_TYPE,"Transport header \"{0}\" is invalid and will not be added to the message. Transport headers must be Strings."},
   {WSRM_UNKNOWN_SEQUENCE,"Unknown web services reliable messaging sequence {0} specified for endpoint URI {1}."},
   {WSRM_DUPLICATE_SEQUENCE,"A duplicate web services reliable messaging sequence {0} specified for endpoint URI {1}."},
   {WSRM_CLOSED_SEQUENCE,"A closed web services reliable messaging sequence {0} specified for endpoint URI {1}."},
   {WSRM_TERMINATED_SEQUENCE,"A terminated web services reliable messaging sequence {0} specified for endpoint URI {1}."},
   {WSRM_POLICY_NOT_ENABLED,"Web services reliable messaging is not enabled for consumer web Services Descriptor {0}."}

   };
}
