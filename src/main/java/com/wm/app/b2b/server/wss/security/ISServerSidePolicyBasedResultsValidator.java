/*
 * Server-side counterpart of the client validator. It records the signature certificate from the
 * security results, then passes them to ISPolicyValidatorCallback's validation, and leaves
 * certificate trust to WSSecurityUtil.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.wss.ISPolicyValidatorCallback;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.rampart.ValidatorData;
import org.apache.ws.security.WSSecurityEngineResult;

public class ISServerSidePolicyBasedResultsValidator extends ISPolicyValidatorCallback {
	@Override
        public void validate(ValidatorData data, List<WSSecurityEngineResult> results) throws RampartException {
		// Extract the signature certificate from the signature results
		WSSecurityUtil.extractSignatureCertificateFromResults(results);
		super.validate(data, results);
	}
	
	/**
	 * Overrides the trust hook, so the result depends only on WSSecurityUtil.verifyTrust for this
	 * certificate and message data.
	 */
	protected boolean verifyTrust(X509Certificate cert, RampartMessageData rmd) throws RampartException {
		return WSSecurityUtil.verifyTrust(cert, rmd);
	}
}
