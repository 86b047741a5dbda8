package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ServiceException;

/**
 * The Resource Owner Password Credentials (i.e. Password) grant type is used when the user trusts
 * the client application and can simply send his/her user name and password to the client.
 */
public class ResourceOwnerPasswordGrant extends OAuthGrant {
	/**
	 * This grant has no approval page, so there is nothing to approve.
	 */
	@Override
	public void approve(IDataMap pipe) throws ServiceException {
		// Authentication credentials are sent directly to the client application so there is no need
		// for authorization.
	}

	/**
	 * Issues a token for the resource owner whose user name and password the client sends.
	 */
	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		if (!OWNER_PASSWORD_GRANT.equals(pipe.getAsNonEmptyString("grant_type"))) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8043", new Object[]{"grant_type", OWNER_PASSWORD_GRANT});
			return;
		}
		String username = pipe.getAsNonEmptyString("username");
		String password = pipe.getAsNonEmptyString("password");
		// Only the first missing field, username before password, is reported.
		for (String[] field : new String[][] {{"username", username}, {"password", password}}) {
			if (field[1] == null) {
				GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8001", field[0]);
				return;
			}
		}
		ClientRegistration client = tokenRequestClient(pipe);
		if (client == null) {
			return;
		}
		String scope = pipe.getAsNonEmptyString("scope");
		// scope is optional. When it fails, validateScopes has already set the 400 answer, so its
		// exception is swallowed here.
		if (scope != null) {
			try {
				GrantUtil.validateScopes(scope, client, pipe);
			} catch (ServiceException e) {
				return; // validateScopes set the 400 answer
			}
		}
		String owner;
		try {
			// A thrown exception and a null result both end as invalid_grant.
			owner = UserManager.authenticateUser(username, password, null);
		} catch (Exception e) { // LoginException, or a token where a user name belongs
			owner = null;
		}
		if (owner == null) {
			OAuthUtil.securityLog(client.getClientId(), OAuthUtil.formatMessage("ISS.0010.8051", new Object[] {username}));
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_grant", "ISS.0010.8051", username);
			return;
		}
		// Tokens from this grant may be refreshed, within the client's refresh limit.
		issueToken(pipe, client, scope, owner, true);
	}
}
