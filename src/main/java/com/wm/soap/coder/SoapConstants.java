package com.wm.soap.coder;

/**
 * Names used in the SOAP messages the server writes: the prefix and namespace of the elements
 * it adds to fault details and validation errors.
 */
public interface SoapConstants {

    /** The prefix of the server's own elements; the default of watt.server.ws.defaultPrefix. */
    public static final String WEBM_DEFAULT_PREFIX_STRING = "webM";

    /** The namespace of the server's own elements in SOAP fault details. */
    public static final String WEBM_SOAP_NS = "http://namespaces.zallador.com/is/soap";
}
