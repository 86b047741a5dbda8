package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for SOAP processing faults and web service endpoint failures, under facility 88.
 */
public class SOAPExceptionBundle extends B2BListResourceBundle {
    // SOAPException message codes
    public static final String CLIENT_EXCEPTION                      = String.valueOf(9001);
    /**
     * The codes run consecutively from 9001. ServerExceptionBundle uses the same numbers, and only
     * the facility (88 here) tells the two apart.
     */
    public static final String INTERNAL_SERVER_ERROR                 = String.valueOf(9002);
    public static final String INVALID_XML                           = String.valueOf(9003);
    public static final String WMDOCUMENT_EXCEPTION                  = String.valueOf(9004);
    public static final String NOT_ELEMENT_NODE                      = String.valueOf(9005);
    public static final String VALIDATE_FAILED                       = String.valueOf(9006);
    public static final String FIRST_NODE_MISSING_QNAME              = String.valueOf(9007);
    public static final String NO_ENVELOPE                           = String.valueOf(9008);
    public static final String NO_HEADER_EXISTS                      = String.valueOf(9009);
    public static final String NO_BODY_EXISTS                        = String.valueOf(9010);
    public static final String HEADER_EXISTS                         = String.valueOf(9011);
    public static final String FAULT_EXISTS                          = String.valueOf(9012);
    public static final String CANNOT_CHANGE_NAME                    = String.valueOf(9013);
    public static final String ENCODE                                = String.valueOf(9014);
    public static final String UNABLE_TO_DETERMINE_SOAP_VERSION      = String.valueOf(9015);
    public static final String UNKNOWN_NAMESPACE                     = String.valueOf(9016);
    public static final String HANDLER_ALREADY_REGISTERED            = String.valueOf(9017);
    public static final String INVALID_DIRECTIVE                     = String.valueOf(9018);
    public static final String META_FACTORY_PROPERTY_MISSING         = String.valueOf(9019);
    /**
     * 9020 to 9024 are about attachments and their data handlers.
     */
    public static final String NULL_CONTENT                          = String.valueOf(9020);
    public static final String NULL_DH                               = String.valueOf(9021);
    public static final String NULL_DH_IS                            = String.valueOf(9022);
    public static final String CANT_GET_SIZE                         = String.valueOf(9023);
    public static final String CANT_GET_CONTENT_IO_ERROR             = String.valueOf(9024);
    /**
     * 9025 to 9029 are about finding the service, operation, binder or endpoint that a request
     * targets. Each takes the missing name as {0}.
     */
    public static final String SERVICE_NOT_FOUND                     = String.valueOf(9025);
    public static final String OPERATION_NOT_FOUND                   = String.valueOf(9026);
    public static final String BINDER_NOT_FOUND                      = String.valueOf(9027);
    public static final String BINDING_OPERATION_NOT_FOUND           = String.valueOf(9028);
    public static final String ENDPOINT_SERVICE_NOT_FOUND            = String.valueOf(9029);
    public static final String MISSING_HEADERS                       = String.valueOf(9030);
    public static final String MISSING_HEADERS_RESPONSE              = String.valueOf(9031);
    public static final String VALIDATOR_MISSING                     = String.valueOf(9032);
    public static final String OUTPUT_SIGNATURE_MISMATCH             = String.valueOf(9033);
    /**
     * 9034 to 9038 report denied access or an invalid handler, with the name as {0}.
     */
    public static final String WS_ENDPOINT_ALIAS_DOES_NOT_EXIST      = String.valueOf(9034);
    public static final String WS_ENDPOINT_ACCESS_DENIED             = String.valueOf(9035);
    public static final String WSD_ACCESS_DENIED                     = String.valueOf(9036);
    public static final String SERVICE_HANDLER_ACCESS_DENIED         = String.valueOf(9037);
    public static final String SERVICE_HANDLER_INVALID_SVC           = String.valueOf(9038);
    public static final String INVALID_RECORD                        = String.valueOf(9039);
    /**
     * 9040 to 9042 have no argument.
     */
    public static final String FAULT_STRING_HANDLER_FAILURE          = String.valueOf(9040);
    public static final String FAULT_STRING_SERVICE_HANDLER_FAILURE  = String.valueOf(9041);
    public static final String FAULT_STRING_RPC_HANDLER_FAILURE      = String.valueOf(9042);

    public String getProdComponent() {
        return "S";
    }

    /**
     * Facility 88 keeps these codes apart from the same numbers in facility 86.
     */
    public int getFacility(){ return 88; }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys are the bare code strings above, one entry per constant. A constant added without an
     * entry here has no text.
     */
    static final Object[][] contents = {
        { CLIENT_EXCEPTION, "SOAP client exception" },
        { INTERNAL_SERVER_ERROR, "Internal server error: {0}" },
        { INVALID_XML, "The SOAP message is not valid XML" },
        { WMDOCUMENT_EXCEPTION, "The SOAP message could not be parsed as a document" },
        { NOT_ELEMENT_NODE, "The SOAP block is not an element node" },
        { VALIDATE_FAILED, "Validation of the SOAP message failed" },
        { FIRST_NODE_MISSING_QNAME, "First element of the SOAP-ENV:Body must have a QName" },
        { NO_ENVELOPE, "The SOAP message has no envelope" },
        { NO_HEADER_EXISTS, "The SOAP envelope has no header" },
        { NO_BODY_EXISTS, "The SOAP envelope has no body" },
        { HEADER_EXISTS, "The SOAP envelope already has a header" },
        { FAULT_EXISTS, "The SOAP body already has a fault" },
        { CANNOT_CHANGE_NAME, "The name of this SOAP element cannot be changed" },
        { ENCODE, "The SOAP message could not be encoded" },
        { UNABLE_TO_DETERMINE_SOAP_VERSION, "Unable to determine the SOAP version of the message" },
        { UNKNOWN_NAMESPACE, "Unknown SOAP envelope namespace {0}" },
        { HANDLER_ALREADY_REGISTERED, "A handler is already registered for {0}" },
        { INVALID_DIRECTIVE, "Invalid SOAP directive {0}" },
        { META_FACTORY_PROPERTY_MISSING, "The SAAJ meta factory property is not set" },
        { NULL_CONTENT, "The attachment has no content" },
        { NULL_DH, "The data handler is null" },
        { NULL_DH_IS, "The data handler has no input stream" },
        { CANT_GET_SIZE, "Cannot get the size of the attachment" },
        { CANT_GET_CONTENT_IO_ERROR, "Cannot read the attachment content" },
        { SERVICE_NOT_FOUND, "No service found for SOAP action {0}" },
        { OPERATION_NOT_FOUND, "Operation {0} not found" },
        { BINDER_NOT_FOUND, "Binder {0} not found" },
        { BINDING_OPERATION_NOT_FOUND, "Binding operation {0} not found" },
        { ENDPOINT_SERVICE_NOT_FOUND, "Endpoint service {0} not found" },
        { MISSING_HEADERS, "Required headers are missing: {0}" },
        { MISSING_HEADERS_RESPONSE, "Required headers are missing in the response: {0}" },
        { VALIDATOR_MISSING, "No validator is available for the response" },
        { OUTPUT_SIGNATURE_MISMATCH, "The response does not match the output signature: {0}" },
        { WS_ENDPOINT_ALIAS_DOES_NOT_EXIST, "Web service endpoint alias {0} does not exist" },
        { WS_ENDPOINT_ACCESS_DENIED, "Access to web service endpoint alias {0} is denied" },
        { WSD_ACCESS_DENIED, "Access to web service descriptor {0} is denied" },
        { SERVICE_HANDLER_ACCESS_DENIED, "Access to handler service {0} is denied" },
        { SERVICE_HANDLER_INVALID_SVC, "Handler service {0} is not valid" },
        { INVALID_RECORD, "Document type {0} is not valid" },
        { FAULT_STRING_HANDLER_FAILURE, "Handler failure" },
        { FAULT_STRING_SERVICE_HANDLER_FAILURE, "Service handler failure" },
        { FAULT_STRING_RPC_HANDLER_FAILURE, "RPC handler failure" }
    };
}
