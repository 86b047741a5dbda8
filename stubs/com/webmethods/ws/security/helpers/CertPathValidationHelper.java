package com.webmethods.ws.security.helpers;

import com.webmethods.fabric.agent.FabricMessageContext;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the WS-Security library's certificate path validation callback, which the
 * server implements; it throws SecurityException for an untrusted chain.
 */
public interface CertPathValidationHelper {

	void validate(X509Certificate[] chain, FabricMessageContext context);
}
