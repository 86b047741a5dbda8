/*
 * Holds the message table for turning WSDL into generated services: WSDL binding, port and
 * operation problems, plus conflicts over generated document types. Each public constant is a
 * message code stored as its decimal string. The contents array pairs each code with an English
 * template, and some templates carry a {0} slot for a caller-supplied value. getContents returns
 * that table as the bundle's key/value data. getFacility and getProdComponent return fixed
 * identifiers that do not depend on which message is looked up.
 */
package com.wm.app.b2b.ws.wsdl.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for FlowBuilder
 */

public class FlowBuilderMessageBundle extends B2BListResourceBundle {

	/*
	 * Return the Facility
	 */
	public int getFacility() {
		// The value is fixed and does not change per instance. WSDTranslatorMessageBundle returns
		// the same 92, so the facility alone does not tell the two bundles apart.
		return 92;
	}

	/*
	 * Return the Component
	 */
	public String getProdComponent() {
		// This constant component string is also returned by WSDTranslatorMessageBundle. Only the
		// bundle class itself separates their messages.
		return "S"; //$NON-NLS-1$
	}

	/**
	 * Returns the content of a message bundle.
	 * The positional parameters start with {0}
	 * @return Object[][] - The array of the message ids and strings.
	 */
	public Object[][] getContents() {
		// Returns the shared static table itself rather than a copy, so every instance hands out
		// the same array. Each row is a two-element pair: a code string as the key, then its
		// template.
		return contents;
	}

	/**
	 * Keys are built with String.valueOf, so 9001 becomes the string "9001". These are not
	 * compile-time constants, so callers read the field at run time and cannot use it as a switch
	 * case label. WSDTranslatorMessageBundle uses the same strings for different texts, so the
	 * same key gives a different message depending on which bundle is consulted.
	 */
	public static final String ERROR_SERVER_ERROR = String.valueOf(9001);
	public static final String WARNING_NO_SERVICE_WARN = String.valueOf(9002);
	public static final String ERROR_SOAP_BIND_NO_EXT_ElEMENT =
		String.valueOf(9003);
	public static final String ERROR_SOAP_NO_TRANS =
		String.valueOf(9004);
	public static final String ERROR_SOAP_UNSUPPORTED_TRANS =
		String.valueOf(9005);
	public static final String ERROR_SOAP_NO_TRANS_ATTR =
		String.valueOf(9006);
	public static final String ERROR_SOAP_UNRECOGNIZED_STYLE =
		String.valueOf(9007);
	public static final String ERROR_HTTP_NO_EXT_ELEMENT =
		String.valueOf(9008);
	public static final String ERROR_HTTP_NO_VERB =
		String.valueOf(9009);
	public static final String ERROR_HTTP_UNSUPPORTED_VERB =
		String.valueOf(9010);
	public static final String ERROR_MIME_UNSUPPORTED =
		String.valueOf(9011);
	public static final String ERROR_UNKNWN_BINDING_TYPE =
		String.valueOf(9012);
	/**
	 * This key's text writes the apostrophe in "operation''s" as two quote characters. That is
	 * MessageFormat's escape for one apostrophe. Under MessageFormat, a lone quote would start a
	 * quoted run and hide any later {n} slot.
	 */
	public static final String WARNING_NO_PORT_FOR_BINDING =
		String.valueOf(9013);
	public static final String WARNING_NO_VALID_PORTS =
	String.valueOf(9014);
	public static final String WARNING_PORT_NO_BINDING =
	String.valueOf(9015);
	/**
	 * The codes go from 9015 straight to 9017, and no constant in this class maps to 9016.
	 */
	public static final String WARNING_PORT_NO_ADDRESS_ELEMENT =
	String.valueOf(9017);
	public static final String WARNING_PORT_NO_LOC_ATTR =
	String.valueOf(9018);
	public static final String WARNING_PORT_NO_LOC_VALUE =
	String.valueOf(9019);
	public static final String ERROR_OPERATION_NO_BINDING =
	String.valueOf(9020);
	public static final String ERROR_OPERATION_NO_MSG =
	String.valueOf(9021);
	public static final String ERROR_OPERATION_NOTIFICATION =
	String.valueOf(9022);
	public static final String ERROR_OPERATION_SOLICIT_RESP =
	String.valueOf(9023);
	public static final String ERROR_HTTP_MULTIPART_INPT =
	String.valueOf(9024);
	public static final String ERROR_HTTP_URL_REPLACE_INPT =
	String.valueOf(9025);
	public static final String ERROR_HTTP_UNKWN_INPT =
	String.valueOf(9026);
	public static final String ERROR_HTTP_PART_MISSING_OUTPT =
	String.valueOf(9027);
	public static final String ERROR_HTTP_PART_MISSING_TYPE_OUTPT =
	String.valueOf(9028);
	/**
	 * The {0} in this key's text receives the name of the document type that was found to exist
	 * already.
	 */
	public static final String WARNING_GEN_REC_EXISTS =
	String.valueOf(9029);
	public static final String ERROR_NO_MSG_REF_INPT =
	String.valueOf(9030);
	public static final String ERROR_NO_MSG_REF_OUTPT =
	String.valueOf(9031);
	public static final String ERROR_NO_GEN_INPT_REC =
	String.valueOf(9032);
	public static final String ERROR_NO_GEN_OUTPT_REC =
	String.valueOf(9033);
	public static final String WARNING_PORT_BAD_BINDING =
	String.valueOf(9034);
	public static final String WARNING_SVC_NO_PORTS =
	String.valueOf(9035);
	public static final String ERROR_BINDING_BAD_PORTTYPE =
	String.valueOf(9036);
	public static final String ERROR_HTTP_NO_INPUT_TYPE =
	String.valueOf(9037);

	public static final String ERROR_BINDING_UNKWN_STYLE =
		String.valueOf(9038);

	public static final String ERROR_URL_ENCODING_NOT_SUPPORTED =
		String.valueOf(9039);

	/**
	 * Despite the folder wording in its name, this key maps to the text reporting a zero-length
	 * PortType name.
	 */
	public static final String ERROR_INVALID_FOLDER_NAME =
		String.valueOf(9040);

	/**
	 * This key maps to the text reporting a zero-length operation name.
	 */
	public static final String ERROR_INVALID_SVC_NAME =
		String.valueOf( 9041 );

	public static final String SCHEMA_DOES_NOT_SUPPORT_TABLES = String.valueOf(9042);

	public static final String ERROR_SCHEMA_ERROR = String.valueOf(9043);

	public static final String ERROR_NO_OPERATIONS = String.valueOf(9044);

	/**
	 * This key's template appends the caller's {0} after "Source:", naming the header or fault
	 * whose namespace differs.
	 */
	public static final String WSI_ERROR_NAMESPACE = String.valueOf(9045);

	/**
	 * The {0} in this key's text receives the service that already carries the duplicate universal
	 * name.
	 */
	public static final String ERROR_UNIVERSAL_NAME = String.valueOf(9046);

	/**
	 * This key's text reports that an existing document type was reused because its universal name
	 * matched. In that case no new document type was generated.
	 */
	public static final String WARNING_EXISTING_UNIVERSAL = String.valueOf(9047);

	/**
	 * Paired with ERROR_SCHEMA_ERROR: both texts are just a prefix plus {0}, so the whole detail
	 * comes from the argument.
	 */
	public static final String WARNING_SCHEMA_WARNING = String.valueOf(9048);

	/**
	 * This array must stay below the key constants. Static fields initialize in textual order, and
	 * these keys come from String.valueOf rather than being compile-time constants. Naming them by
	 * simple name from an earlier initializer will not compile, and a class-qualified reference
	 * made that early would read null. Adding a message takes both a new constant and a new row
	 * here.
	 */
	static final Object[][] contents = {
		{ ERROR_SERVER_ERROR,
		            "Server Error: {0}" }, //$NON-NLS-1$
		{WARNING_NO_SERVICE_WARN,
		            "Warning: Document does not contain service element, no ports were generated for any Web Service Connector."}, //$NON-NLS-1$
		{ERROR_SOAP_BIND_NO_EXT_ElEMENT,
		            "Error: SOAP binding does not contain extended element {0}, binding was not created."}, //$NON-NLS-1$
		{ERROR_SOAP_NO_TRANS,
		            "Error: SOAP binding does not contain transport value, binding was not created."}, //$NON-NLS-1$
		{ERROR_SOAP_UNSUPPORTED_TRANS,
		            "Error: SOAP binding has an unsupported transport value, binding was not created."}, //$NON-NLS-1$
		{ERROR_SOAP_NO_TRANS_ATTR,
		            "Error: SOAP binding does not contain a transport attribute, binding was not created."}, //$NON-NLS-1$
		{ERROR_SOAP_UNRECOGNIZED_STYLE,
		            "Error: SOAP binding has an unrecognized style value, binding was not created."}, //$NON-NLS-1$
		{ERROR_HTTP_NO_EXT_ELEMENT,
		            "Error: HTTP binding does not contain extended element {0}, binding was not created."}, //$NON-NLS-1$
		{ERROR_HTTP_NO_VERB,
		            "Error: HTTP binding does not contain required verb attribute, binding was not created."}, //$NON-NLS-1$
		{ERROR_HTTP_UNSUPPORTED_VERB,
		            "Error: HTTP binding has an unsupported verb attribute, binding was not created."}, //$NON-NLS-1$
		{ERROR_MIME_UNSUPPORTED,
		            "Error: Mime binding style is unsupported, binding was not created."}, //$NON-NLS-1$
		{ERROR_UNKNWN_BINDING_TYPE,
		            "Error: Unknown binding type found, binding was not created."}, //$NON-NLS-1$
		{WARNING_NO_PORT_FOR_BINDING,
					"Warning: The operation''s binding does not have any ports, no ports were generated for the Web Service Connector."}, //$NON-NLS-1$
		{WARNING_NO_VALID_PORTS,
		            "Warning: The operation does not have any valid ports, no ports were generated for the Web Service Connector."}, //$NON-NLS-1$
		{WARNING_PORT_NO_BINDING,
		            "Warning: Port does not have a valid binding type, port was not generated."}, //$NON-NLS-1$
		{WARNING_PORT_NO_ADDRESS_ELEMENT,
		            "Warning: Port does not have required address element, port was not generated."}, //$NON-NLS-1$
		{WARNING_PORT_NO_LOC_ATTR,
		            "Warning: Port does not have required location attribute, port was not generated."}, //$NON-NLS-1$
		{WARNING_PORT_NO_LOC_VALUE,
		            "Warning: Port does not have a location value, port was not generated."}, //$NON-NLS-1$
		{ERROR_OPERATION_NO_BINDING,
		            "Error: Operation is not referenced by any binding, Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_OPERATION_NO_MSG,
		            "Error: Input and Output messages missing, invalid operation, Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_OPERATION_NOTIFICATION,
		            "Error: Input message missing, notification operations not supported. Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_OPERATION_SOLICIT_RESP,
		            "Error: Output message precedes Input message, solicit response operations not supported. Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_HTTP_MULTIPART_INPT,
		            "Error: HTTP binding has mime multipart Input. Multipart Input is not supported. Binding was not generated."}, //$NON-NLS-1$
		{ERROR_HTTP_URL_REPLACE_INPT,
		            "Error: HTTP Binding input is of type http:urlReplacement. http:urlReplacement is not supported. Binding was not generated."}, //$NON-NLS-1$
		{ERROR_HTTP_UNKWN_INPT,
		            "Error: HTTP Binding input is of an unknown type. Binding was not generated."}, //$NON-NLS-1$
		{ERROR_HTTP_PART_MISSING_OUTPT,
		            "Error: HTTP Binding output mime parts are missing. Binding was not generated completely."}, //$NON-NLS-1$
		{ERROR_HTTP_PART_MISSING_TYPE_OUTPT,
		            "Error: HTTP Binding output mime part is missing its type. Binding was not generated completely."}, //$NON-NLS-1$
		{WARNING_GEN_REC_EXISTS,
		            "Warning: Generated Document Type, {0}, already exists in namespace."}, //$NON-NLS-1$
		{ERROR_NO_MSG_REF_INPT,
		            "Error: Input does not have a valid message reference. Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_NO_MSG_REF_OUTPT,
		            "Error: Output does not have a valid message reference. Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_NO_GEN_INPT_REC,
		            "Error: Invalid schema definition for Input signature. Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_NO_GEN_OUTPT_REC,
		            "Error: Invalid schema definition for Output signature. Web Service Connector was not created."}, //$NON-NLS-1$
		{WARNING_PORT_BAD_BINDING,
		            "Warning: Found port with an invalid binding reference, the port was not generated."}, //$NON-NLS-1$
		{WARNING_SVC_NO_PORTS,
		            "Warning: Found service with no ports."}, //$NON-NLS-1$
		{ERROR_BINDING_BAD_PORTTYPE,
		            "Error: Could not process document. Found binding with an invalid PortType reference, no operations were created."}, //$NON-NLS-1$
		{ERROR_HTTP_NO_INPUT_TYPE,
		            "Error: HTTP Binding input type could not be found. Binding was not generated."}, //$NON-NLS-1$
		{ERROR_BINDING_UNKWN_STYLE,
		            "Error: Unknown binding style was found, binding was not generated."}, //$NON-NLS-1$
		{ERROR_URL_ENCODING_NOT_SUPPORTED,
		            "Input signature cannot be used to generate WSDL using URL Encoded format. All fields must be strings."},
		{ERROR_INVALID_FOLDER_NAME,
		            "Error: PortType name is zero length. Web Service Connector was not created."}, //$NON-NLS-1$
		{ERROR_INVALID_SVC_NAME,
		            "Error: Operation name is zero length. Web Service Connector was not created."}, //$NON-NLS-1$
		{SCHEMA_DOES_NOT_SUPPORT_TABLES,
		            "text/xml does not support string tables"},
		{ERROR_SCHEMA_ERROR,
		            "Schema Error: {0}"},
		{ERROR_NO_OPERATIONS,
		            "Error: Document does not contain any operations, no Web Service Descriptors were created."},
		{WSI_ERROR_NAMESPACE,
		            "A WS-I compliant Web Service Descriptor cannot contain a header or fault with a different namespace. Source: {0}"},
		{ERROR_UNIVERSAL_NAME,
		            "Error:Duplicate UniversalName already exists for a Service {0}"},
		{WARNING_EXISTING_UNIVERSAL,
		            "Warning: Used Existing Document type with matching Universal Name {0}, new Document Type was not generated."},
		{WARNING_SCHEMA_WARNING,
					"Schema Warning: {0}"},

	};

}
