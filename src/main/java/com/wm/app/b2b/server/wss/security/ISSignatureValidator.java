package com.wm.app.b2b.server.wss.security;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.validate.Credential;
import org.apache.ws.security.validate.Validator;

/**
 * A custom signature validator that returns the credential unchanged.
 * Certificate and alias checks are left to the Crypto implementation
 * and the IS trust verification.
 *
 */
public class ISSignatureValidator implements Validator {
	
	/**
	 * Returns the credential unchanged and never throws, so signature trust rests on the results
	 * validators' verifyTrust.
	 */
	@Override
	public Credential validate(Credential credential, RequestData data)
			throws WSSecurityException {
		//no validation needed
		return credential;
	}
}
