/*
 * Holds the message table for translation failures on service names, protocol and binding input,
 * document types, schema elements and content types. It also covers SOAP-MSG and URL-encoded
 * signature limits. Each public constant is a message code kept as its decimal string. The
 * contents array pairs each code with an English template, some with a {0} slot filled by the
 * caller. getContents exposes that table, while getFacility and getProdComponent return fixed
 * identifiers.
 */
package com.wm.app.b2b.ws.wsdl.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for the WSD Translator
 */

public class WSDTranslatorMessageBundle extends B2BListResourceBundle {

	/*
	 * Return the Facility
	 */
	public int getFacility() {
		// This value is identical to the one FlowBuilderMessageBundle returns, and it does not
		// vary per message.
		return 92;
	}

	/*
	 * Return the Component
	 */
	public String getProdComponent() {
		// This is the same constant component string FlowBuilderMessageBundle returns.
		return "S"; //$NON-NLS-1$
	}

	/**
	 * Returns the content of a message bundle.
	 * The positional parameters start with {0}
	 * @return Object[][] - The array of the message ids and strings.
	 */
	public Object[][] getContents() {
		// Returns the shared static table itself, not a copy. Each row pairs a code string with
		// its template.
		return contents;
	}

	/**
	 * Codes run from 9001 to 9033 with no gap. That range overlaps FlowBuilderMessageBundle's, so
	 * "9001" names an invalid service name here but a server error there. The key alone does not
	 * fix the text.
	 */
	public static final String INVALID_SERVICE_NAME = String.valueOf(9001);
	public static final String INVALID_PROTOCOL_INPUT = String.valueOf(9002);
	public static final String MISSING_BINDING_INFO = String.valueOf(9003);
	public static final String MISSING_PROTOCOL_TYPE = String.valueOf(9004);
	public static final String INVALID_PROTOCOL_TYPE = String.valueOf(9005);
	public static final String INVALID_SERVICE_FORMAT = String.valueOf(9006);
	public static final String INCORRECT_SERVICE_TYPE = String.valueOf(9007);
	public static final String SERVICE_NOT_FOUND = String.valueOf(9008);
	public static final String INVALID_DOCUMENT_TYPE_FORMAT = String.valueOf(9009);
	public static final String INVALID_DOCUMENT_TYPE = String.valueOf(9010);
	/**
	 * This key's template is only "Missing {0}", so the caller's argument must name the missing
	 * item.
	 */
	public static final String MISSING_NAMESPACE = String.valueOf(9011);
	public static final String INVALID_INPUT_FOR_SCHEMA_LOCATION = String.valueOf(9012);
	public static final String INVALID_INPUT_FOR_SCHEMA_TYPE = String.valueOf(9013);
	public static final String MISSING_QNAME_FOR_SCHEMA = String.valueOf(9014);
	public static final String INVALID_INPUT_FOR_QNAME_NAMESPACE = String.valueOf(9015);
	public static final String MISSING_LOCAL_NAME_FOR_SCHEMA = String.valueOf(9016);
	public static final String INVALID_CONTENT_TYPE = String.valueOf(9017);
	public static final String DOCUMENT_TYPE_NOT_FOUND = String.valueOf(9018);
	/**
	 * Like MISSING_NAMESPACE, this key's template is just a word plus {0}, so the argument
	 * supplies the subject.
	 */
	public static final String INVALID_SCHEMA = String.valueOf(9019);
	public static final String UNSUPPORTED_CONTENT_TYPE = String.valueOf(9020);
	public static final String MISSING_LOCATION_FOR_CGI_BINDING = String.valueOf(9021);
	public static final String UNRECOGNIZED_PROTOCOL = String.valueOf(9022);
	/**
	 * The text for this key starts with {0}, so the caller passes the name of the setting being
	 * checked rather than a value.
	 */
	public static final String MISSING_OR_INCORRECT_HOST = String.valueOf(9023);
	/**
	 * This key's template also leads with {0}, but reports only that the setting is unset, with no
	 * mention of type.
	 */
	public static final String MISSING_HOST = String.valueOf(9024);
	public static final String MISSING_DOCUMENT_TYPE = String.valueOf(9025);

	/**
	 * These four keys split by direction (input or output) and by source (document type or XML
	 * Schema element). Each template takes the offending name as {0}.
	 */
	public static final String SOAP_MSG_IN_DOC_TYPE_MISSING_NS = String.valueOf(9026);
	public static final String SOAP_MSG_IN_SCHEMA_MISSING_NS = String.valueOf(9027);
	public static final String SOAP_MSG_OUT_DOC_TYPE_MISSING_NS = String.valueOf(9028);
	public static final String SOAP_MSG_OUT_SCHEMA_MISSING_NS = String.valueOf(9029);

	/**
	 * These two keys cover top-level fields whose dimension is above 0, for input and output
	 * respectively. The {0} slot names the document type.
	 */
	public static final String SOAP_MSG_IN_TOP_LEVEL_LIST = String.valueOf(9030);
	public static final String SOAP_MSG_OUT_TOP_LEVEL_LIST = String.valueOf(9031);

	/**
	 * The {0} in this key's text receives the field name that fails the XML NCName rule.
	 */
	public static final String ERROR_URL_ENCODING_SPECIAL_NAMES =
		String.valueOf(9032);
	public static final String URL_ENCODING_INPUT_HAS_NS =
		String.valueOf(9033);


	/**
	 * This array must stay below the key constants. The keys are run-time String.valueOf results
	 * and static fields initialize in textual order, so an earlier initializer cannot refer to
	 * them by simple name. Every constant above has exactly one row here.
	 */
	static final Object[][] contents = {
        { INVALID_SERVICE_NAME,
            "Invalid service name" }, //$NON-NLS-1$
        { INVALID_PROTOCOL_INPUT,
            "Invalid protocol input." }, //$NON-NLS-1$
		{MISSING_BINDING_INFO,
		    "Binding information must be supplied"}, //$NON-NLS-1$
		{MISSING_PROTOCOL_TYPE,
			"Protocol type not set"},
		{INVALID_PROTOCOL_TYPE,
			"Invalid protocol type {0}"},
		{INVALID_SERVICE_FORMAT,
			"Specified service is not in a valid format {0}. Invalid name."}, //$NON-NLS-1$
		{INCORRECT_SERVICE_TYPE,
			"Specified node is not a service {0}"},
		{SERVICE_NOT_FOUND,
			"Specified service does not exist {0}"},
		{INVALID_DOCUMENT_TYPE_FORMAT,
			"Specified document type is not in a valid format {0}"}, //$NON-NLS-1$
		{INVALID_DOCUMENT_TYPE,
			"Specified node {0} is not a document type"},
		{MISSING_NAMESPACE,
			"Missing {0}"},
		{INVALID_INPUT_FOR_SCHEMA_LOCATION,
			"Invalid input for schema location"},
		{INVALID_INPUT_FOR_SCHEMA_TYPE,
			"Invalid input for schema type"},
		{MISSING_QNAME_FOR_SCHEMA,
			"QName information missing for schema element"},
		{INVALID_INPUT_FOR_QNAME_NAMESPACE,
			"Invalid input for qname namespace"},
		{MISSING_LOCAL_NAME_FOR_SCHEMA,
			"Local name of schema element missing"},
		{INVALID_CONTENT_TYPE,
			"Not a valid content type specified: {0}"},
		{DOCUMENT_TYPE_NOT_FOUND,
			"Specified document type {0} does not exist"},
		{INVALID_SCHEMA,
			"Invalid {0}"},
		{UNSUPPORTED_CONTENT_TYPE,
			"Unsupported content type: {0}"},
		{MISSING_LOCATION_FOR_CGI_BINDING,
			"Location needs to be specified in case of CGI binding"},
		{UNRECOGNIZED_PROTOCOL,
			"Unrecognized protocol"},
		{MISSING_OR_INCORRECT_HOST,
			"{0} is not set or incorrect type"},
		{MISSING_HOST,
			"{0} is not set"},
		{MISSING_DOCUMENT_TYPE,
			"Specified NSRecord does not exist{0}"},
		{SOAP_MSG_IN_DOC_TYPE_MISSING_NS,
			"Input document type {0} cannot be used to generate SOAP-MSG WSDL. Top level fields must have XML Namespace values."},
		{SOAP_MSG_IN_SCHEMA_MISSING_NS,
			"Input XML Schema element {0} cannot be used to generate SOAP-MSG WSDL. The element must have a namespace name."},
		{SOAP_MSG_OUT_DOC_TYPE_MISSING_NS,
			"Output document type {0} cannot be used to generate SOAP-MSG WSDL. Top level fields must have XML Namespace values."},
		{SOAP_MSG_OUT_SCHEMA_MISSING_NS,
			"Output XML Schema element {0} cannot be used to generate SOAP-MSG WSDL. The element must have a namespace name."},
		{SOAP_MSG_IN_TOP_LEVEL_LIST,
			"Input document type {0} cannot be used to generate SOAP-MSG WSDL. Top level fields cannot have dimension greater than 0"},
		{SOAP_MSG_OUT_TOP_LEVEL_LIST,
			"Output document type {0} cannot be used to generate SOAP-MSG WSDL. Top level fields cannot have dimension greater than 0"},

		{ERROR_URL_ENCODING_SPECIAL_NAMES,
			"Input signature cannot be used to generate WSDL using URL Encoded format. Field {0} cannot be represented in XML Schema. The field name does not conform to the XML NCName definition."},
		{URL_ENCODING_INPUT_HAS_NS,
			"Input signature cannot be used to generate WSDL using URL Encoded format. Fields cannot have XML Namespace values."}
	};
}
