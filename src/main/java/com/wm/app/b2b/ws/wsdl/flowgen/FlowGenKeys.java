package com.wm.app.b2b.ws.wsdl.flowgen;

/**
 * Marks the builders of generated web service connector flows (the SOAP binding, the
 * try/catch and the URL sequences) and holds the pipeline names they share.
 */
public interface FlowGenKeys {

    /** Pipeline field with the status of the SOAP call ("0" success, else a fault). */
    public static final String SOAP_STATUS = "soapStatus";

    /** Pipeline field with the SOAP response message. */
    public static final String SOAP_RESPONSE_DATA = "soapResponseData";
}
