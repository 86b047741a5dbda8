package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * SamlOSGiLoginModule :
 * 		Logs in the user named by a SAML assertion that a request carries as a string (the
 * 		SAMLAssertion header or input), once the SAML token service found through OSGi has
 * 		validated it. An assertion that the service refuses fails the login.
 */
public class SamlOSGiLoginModule extends AbstractLoginModule {

	protected static final String IS_SAML_OSGI_LM_SUCCESS = "IS_SamlOSGiLoginModule_Success";

	public boolean commit() throws LoginException {
		// Commits only after a successful authenticate; the user name goes into the shared
		// credentials before the base commit.
		if (userId != null) {
			SagCredentials sagCreds = (SagCredentials) sharedState.get("com.zallador.security.jaas.sagcredentials");
			sagCreds.setUserName(userId);
			return super.commit();
		}
		return false;
	}

	protected boolean authenticate(SagCredentials userCreds) throws LoginException {
		// Decided with the basic login module's success key; a false answer leaves the login to
		// the other modules.
		if (!continueWithAuthentication(new String[]{BasicLoginModule.IS_BASIC_LM_SUCCESS}))
			return false;
		// Only a string assertion on server credentials is handled; any other form is left to the
		// other modules.
		if (!(userCreds instanceof ISCredentials) || !(userCreds.getSamlAssertion() instanceof String))
			return false;
		try {
			userId = SAMLOSGiManager.instance().validateAssertion((String) userCreds.getSamlAssertion());
		} catch (Exception e) {
			userId = null;
			JournalLogger.logError(12, 12, userCreds.getUserName(), e);
			throw new LoginException(e.getLocalizedMessage());
		}
		// A null user from the service means the assertion was not accepted.
		if (userId == null)
			return false;
		JournalLogger.log(9, 12, 6, userId);
		// Records this module's success in the shared state for the modules that run after it.
		sharedState.put(IS_SAML_OSGI_LM_SUCCESS, Boolean.TRUE.toString());
		return true;
	}
}
