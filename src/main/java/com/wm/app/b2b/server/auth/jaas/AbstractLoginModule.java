package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import javax.security.auth.login.LoginException;

/** 
 * AbstractLoginModule :
 * 		This is an abstract class for login modules. 
 *
 */

public abstract class AbstractLoginModule extends SagAbstractLoginModule {

	/**
	 * Set by authenticate in subclasses; commit, abort, logout and initConfiguration read or clear
	 * it, and commit succeeds only while it is non-null.
	 */
	protected String userId;
	

	/**
	 * Abort the authentication process by clearing the authenticated user id.
	 * 
	 * @return Always returns true
	 * 
	 */
	public boolean abort() throws LoginException {
		userId = null;
		return true;
	}

	/**
	 * Commit the authentication process by adding a SagUserPrincipal to the
	 * subject if it does not have one yet.
	 * 
	 * @return true, if a user id was set during authentication, otherwise, false.
	 */
	public boolean commit() throws LoginException {
		if (userId != null) {
			// let SagAbstractLoginModule create the user principal; one is
			// added below if the subject still has none
			createUserPrincipal = "true";
			super.commit();
			if (subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
				SagUserPrincipal userPrincipal = new SagUserPrincipal();
				userPrincipal.setAuthenticated(true);
				userPrincipal.setName(userId);
				subject.getPrincipals().add(userPrincipal);
			}
			return true;
		}
		return false;
	}

	public boolean logout() throws LoginException {
		userId = null;
		return true;
	}
	
	protected void initConfiguration() {
		userId = null;
	}
	
	/**
	 * Returns false as soon as any listed key holds "true" in the shared state, so a later module
	 * can step aside once an earlier one succeeded; null or empty keys mean continue.
	 */
	protected boolean continueWithAuthentication(String[] statusKeys) {
		boolean retVal = true;
		if (null == statusKeys || statusKeys.length == 0) {
			return retVal;
		}
		for (String key : statusKeys) {
			// Missing keys and any value other than "true" are ignored.
			String status = (String) sharedState.get(key);
			if (status == null) {
				continue;
			} else if (status.equals(Boolean.TRUE.toString())) {
				retVal = false;
				break;
			}
		}
		return retVal;
	}
	

	
}
