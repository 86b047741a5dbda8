package com.wm.soap.coder.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the SOAP coders; {0} is the name of the coder (for example Document/Literal).
 */
public class SoapCoderRuntimeExceptionBundle extends B2BListResourceBundle {
    /**
     * Keys are the minor codes as strings, because ListResourceBundle looks entries up by String
     * key. With facility 88, key 9501 gets the id ISS.0088.9501.
     */
    public static final String ILLEGAL_INPUT_PARAMETER_VALUE = String.valueOf(9501);
    public static final String NO_SOAP_BODY                  = String.valueOf(9502);
    public static final String NO_SOAPMSG_TO_ISDOC           = String.valueOf(9503);
    public static final String NO_ISDOC_TO_XMLSTR            = String.valueOf(9504);
    public static final String CANT_CREATE_SOAP_MESSAGE      = String.valueOf(9505);
    public static final String CANT_ADD_BODY_ELEMENT         = String.valueOf(9506);
    public static final String TYPE_MISMATCH_DUPLICATES      = String.valueOf(9507);
    public static final String TYPE_MISMATCH_MISSING         = String.valueOf(9508);
    public static final String TYPE_MISMATCH_EXTRAS          = String.valueOf(9509);

    public String getProdComponent() {
        return "S";
    }

    /**
     * The major code printed in the ids of every key of this bundle.
     */
    public int getFacility() {
        return 88;
    }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Every key above needs a row here; a key without one makes the bundle lookup throw
     * MissingResourceException. {0} takes the first argument given to the exception.
     */
    static final Object[][] contents = {
        { ILLEGAL_INPUT_PARAMETER_VALUE, "{0} coder: the document and its document type must both be given." },
        { NO_SOAP_BODY,                  "{0} coder: unable to read the body of the SOAP message." },
        { NO_SOAPMSG_TO_ISDOC,           "{0} coder: unable to convert the SOAP message into a document." },
        { NO_ISDOC_TO_XMLSTR,            "{0} coder: unable to convert the document into XML." },
        { CANT_CREATE_SOAP_MESSAGE,      "{0} coder: unable to create the SOAP message." },
        { CANT_ADD_BODY_ELEMENT,         "{0} coder: unable to add the element to the SOAP body." },
        { TYPE_MISMATCH_DUPLICATES,      "The document holds the field {0} more than once." },
        { TYPE_MISMATCH_MISSING,         "The document lacks the required field {0}." },
        { TYPE_MISMATCH_EXTRAS,          "The document holds fields its type does not define: {0}" },
    };
}
