package com.zallador.wsstack.jaas.callback;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.Subject;

import org.apache.axis2.context.MessageContext;
import org.apache.rampart.PolicyBasedResultsValidator;
import org.apache.rampart.RampartException;
import org.apache.rampart.ValidatorData;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSUsernameTokenPrincipal;

import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * Stand-in for the web-service stack's policy validator callback that logs in every security
 * token of a message: after Rampart's policy-based validation of the results has passed, the
 * principals of all validated tokens (username tokens, signing certificates, ...) and their
 * certificates go into one Subject, stored on the message context as
 * {@value #MESSAGE_SUBJECT}; the user of a validated user name token is logged in as the
 * security framework's user principal. Nothing is stored when validation fails or no token names a
 * principal.
 */
public class MultiLoginPolicyValidatorCallback extends PolicyBasedResultsValidator {

	public static final String MESSAGE_SUBJECT = "sin.jaas.msg.subject";

	@Override
	public void validate(ValidatorData data, List<WSSecurityEngineResult> results) throws RampartException {
		super.validate(data, results);
		Subject subject = new Subject();
		if (results != null) {
			for (WSSecurityEngineResult result : results) {
				Object principal = result.get(WSSecurityEngineResult.TAG_PRINCIPAL);
				if (principal instanceof Principal) {
					subject.getPrincipals().add((Principal) principal);
					if (principal instanceof WSUsernameTokenPrincipal) {
						subject.getPrincipals().add(new SagUserPrincipal(((Principal) principal).getName(), null));
					}
				}
				Object cert = result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
				if (cert instanceof X509Certificate) {
					subject.getPublicCredentials().add(cert);
				}
			}
		}
		if (!subject.getPrincipals().isEmpty()) {
			MessageContext msgContext = data.getRampartMessageData().getMsgContext();
			msgContext.setProperty(MESSAGE_SUBJECT, subject);
		}
	}
}
