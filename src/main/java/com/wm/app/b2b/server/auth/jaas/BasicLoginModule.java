package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.security.auth.Module;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import javax.security.auth.login.LoginException;

/** 
 * BasicLoginModule :
 * 		This is a basic login module used for authentication. 
 *
 */

public class BasicLoginModule extends AbstractLoginModule {

	
	protected static final String IS_BASIC_LM_SUCCESS = "IS_BasicLoginModule_Success";


	/**
	 * Authenticate a user by user name and password, by other credentials,
	 * by digest authentication or by a PAM authentication module.
	 * 
	 * On success the user name of the credentials is set to the resolved
	 * user id.
	 * 
	 * @return true, if the user can be authenticated, otherwise, false.
	 */
	public boolean authenticate(SagCredentials userCreds)
		throws LoginException {

		boolean userPresent = true;
		boolean passwordPresent = true;

		String username = userCreds.getUserName();
		if (null == username || username.length() == 0)
			userPresent = false;

		String password = null;
		if (null == userCreds.getPassword())
			passwordPresent = false;
		else
			password = new String(userCreds.getPassword());
		if (null == password || password.length() == 0)
			passwordPresent = false;

		// Without user and password, try the other credentials
		if (!userPresent && !passwordPresent) {

			// Other credentials are used only when they hold exactly two entries, taken as user
			// and password.
			if (userCreds instanceof ISCredentials) {

				String[] otherCreds = ((ISCredentials) userCreds)
						.getOtherCreds();

				if (otherCreds != null) {

					if (otherCreds.length == 2)
						userId = UserManager.authenticateUser(otherCreds[0],
								otherCreds[1], userCreds);
				}

			}

			else {
				JournalLogger.logDebugPlus(4, 50, 12);
				return false;
			}
		}

		if (userPresent && passwordPresent)
		
		{
			
			// Overrides any user id found through the other credentials; only username and
			// password together reach this branch.
			userId = UserManager.authenticateUser(username, password,
					userCreds);
			
		}
		 
		else if (Strings.isEmpty(userId)) {
			/**
			 * IS should do digest authentication only when there is no
			 * usernametoken.
			 */

			boolean isAllowDigestAuth = false;
			ISCredentials isCredentials = null;
			if (userCreds instanceof ISCredentials) {
				isCredentials = (ISCredentials) userCreds;

				User user = null;
				// Digest authentication needs a known user who allows it; without a user name it
				// is never attempted.
				if (userPresent)
					user = UserManager.getUser(username);
				if (user != null)
					isAllowDigestAuth = user.isAllowDigestAuth();
			}

			// authenticate for resources allow DigestAuth
			if (isAllowDigestAuth == true) {
				userId = DigestAuthenticator
						.authenticate(isCredentials);

			} else {
				JournalLogger.logDebugPlus(4, 50, 12);
				return false;
			}
			if (userId == null) {
				JournalLogger.logDebugPlus(4, 51, 12);
				return false;
			} else {
				userCreds.setUserName(userId);
				return true;
			}

		}

		// Falls back to a PAM module only when no user id has been resolved; the token may carry
		// null user or password.
		if (null == userId) {
			if(AuthenticationManager.isPAMused()){
				
				BasicToken token = new BasicToken(username, password);
				String type = token.getType();
				
				Module module = AuthenticationManager.getAuthenticationModule(type);
				if (module == null) {
					return false;
				}

				userId = module.processToken(token);

				if (userId != null) {
					userCreds.setUserName(userId);
					JournalLogger.log(13, 12, 6, userId);
					// Marks success so later modules checking this key can skip authentication.
					sharedState.put(IS_BASIC_LM_SUCCESS, Boolean.TRUE.toString());
					return true;
				} else {
					return false;
				}
				
			}
			
			JournalLogger.logDebugPlus(4, 50, 12);
			return false;
		} else {

			// setting the userid as the principal name returned
			// by UserManager.authenticateUser()
			if (userCreds.getDomainName() != null)
				userCreds.setDomainName(null);

			userCreds.setUserName(userId);
			
			sharedState.put(IS_BASIC_LM_SUCCESS, Boolean.TRUE.toString());
			return true;
		

		}
	}

	

}
