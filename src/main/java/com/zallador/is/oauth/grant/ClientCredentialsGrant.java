package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

/**
 * Implement the client_credentials grant type used by OAuth flows.
 */
public class ClientCredentialsGrant extends OAuthGrant {
	/**
	 * This flow has no approval step, so the method intentionally does nothing.
	 */
	@Override
	public void approve(IDataMap pipe) throws ServiceException {
		/*
		 * approve service for client_credentials flow doesn't make sense.
		 * Either the user approves then the flow continues, or not.
		 */
	}

	/**
	 * Issues a token to the confidential client that logged in with its secret; the client is its
	 * own resource owner, and no refresh token is issued.
	 */
	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		if (!CLIENT_CREDENTIALS_GRANT.equals(pipe.getAsNonEmptyString("grant_type"))) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8043", new Object[]{"grant_type", CLIENT_CREDENTIALS_GRANT});
			return;
		}
		ClientRegistration client = tokenRequestClient(pipe);
		if (client == null) {
			return;
		}
		if (!"confidential".equals(client.getType())) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "unauthorized_client", "ISS.0010.8007", CLIENT_CREDENTIALS_GRANT);
			return;
		}
		String scope = pipe.getAsNonEmptyString("scope");
		if (scope != null) {
			try {
				GrantUtil.validateScopes(scope, client, pipe);
			} catch (ServiceException e) {
				return; // validateScopes set the 400 answer
			}
		}
		issueToken(pipe, client, scope, client.getClientId(), false);
	}

}
