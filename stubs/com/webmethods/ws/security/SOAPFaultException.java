package com.webmethods.ws.security;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;

/**
 * Stand-in for the WS-Security library's SOAP fault exception: a JAX-RPC SOAP fault with a
 * WS-Security fault code.
 */
public class SOAPFaultException extends javax.xml.rpc.soap.SOAPFaultException {

	private static final long serialVersionUID = 1L;

	public SOAPFaultException(QName faultCode, String faultString, String faultActor, Detail detail) {
		super(faultCode, faultString, faultActor, detail);
	}
}
