package com.webmethods.ws.security;

import javax.xml.namespace.QName;

/**
 * Stand-in for the WS-Security library's fault codes: those of the WS-Security 1.0
 * specification, in the wsse namespace.
 */
public final class SOAPFaultConstants {

	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public static final QName FAILED_AUTHENTICATION = new QName(WSSE_NS, "FailedAuthentication", "wsse");

	public static final QName UNSUPPORTED_SECURITY_TOKEN = new QName(WSSE_NS, "UnsupportedSecurityToken", "wsse");

	private SOAPFaultConstants() {
	}
}
