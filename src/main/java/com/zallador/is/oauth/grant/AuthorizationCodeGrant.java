/*
 * Runs the authorization-code flow of OAuth in three steps. authorize accepts only response_type
 * "code" and hands the rest of the checks to the parent. approve runs after the resource owner
 * decides: on approval it stores a new code with its owner in the ConfigStore singleton and
 * redirects the browser with that code, and on denial it redirects with access_denied.
 * getAccessToken exchanges a stored code for a token, an access token and an optional refresh
 * token. Both steps share the stored code: getAccessToken removes it after a successful exchange,
 * so each code can be exchanged once.
 */
package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.util.text.Strings;
import com.wm.util.text.UUID;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Implement the authorization_code grant type used by OAuth flows.
 */
public class AuthorizationCodeGrant extends OAuthGrant {
    @Override
    public void authorize(IDataMap pipe) throws ServiceException {
        String responseType = pipe.getAsNonEmptyString("response_type");
        // A missing response_type fails this equals check too, so it gets the same invalid_request
        // answer as a wrong value.
        if ( !"code".equals( responseType ) ) {
            GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8043", new Object[]{"response_type", "code"});
            return;
        } 
        // defer checking correctness of scope and client_id to common Authorize service
        super.authorize(pipe);
      }

	@Override
	public void approve(IDataMap pipe) throws ServiceException {
		// Only the exact text "true" counts as approval; an absent or other value takes the
		// access_denied branch.
		boolean approved = "true".equals(pipe.getAsNonEmptyString("approved"));
		String clientId = pipe.getAsNonEmptyString("client_id");
		String grantType = pipe.getAsNonEmptyString("response_type");
		String state = pipe.getAsNonEmptyString("state");
		String scope = pipe.getAsNonEmptyString("scope");
		
		String location = null;
		if (clientId == null) {
			OAuthUtil.securityLog(clientId, "342", null);
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8001", "client_id");

			return;
		}
		
		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
		if (client == null) {
			OAuthUtil.securityLog(clientId, "343", null);
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8008", "client_id");

			return;
		}

		// The helper has already set the 400 response when it returns null, so returning is all
		// that is left to do.
		String redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
		if (redirectUri == null)
			return; // error handled by getRedirectionUriOrSetErrorResponse

		String encodedRedirectUri = OAuthUtil.encodeUrlUTF8(redirectUri);
		// Both a missing response_type and "code" become the grant name sent back as grant_type.
		if (grantType == null || grantType.equals("code"))
			grantType = "authorization_code";

		if (approved) {
			// validateScopes throws a ServiceException after setting its error response, for a
			// null scope or any scope the client is not allowed. That happens before a code is
			// generated, so nothing is stored or redirected.
			GrantUtil.validateScopes(scope, client, pipe);
			// create the access code
			String authCode = UUID.generate();

			ArrayList<String[]> params = new ArrayList<String[]>();
			params.add(new String[] {"code", authCode});
			params.add(new String[] {"grant_type", grantType});
			params.add(new String[] {"redirect_uri", encodedRedirectUri});

			if (state != null)
				params.add(new String[] {"state", state});
			if (scope != null)
				params.add(new String[] {"scope", scope});

			// appendToURI URL-encodes each pair and skips pairs with an empty name or value. For
			// example, a state of "a b" becomes "state=a+b".
			location = GrantUtil.appendQueryParams(redirectUri, params);

			// getAccessToken later reads the client id, scope, owner and redirect uri back from
			// this record.
			AuthCode authInfo = new AuthCode(pipe);
			authInfo.setAuthCode(authCode);

			// save the name of the resource owner
			User user = InvokeState.getCurrentUser();
			if (user != null)
				authInfo.setResourceOwner(user.getName());

			// The record is keyed by the code itself, which is the key getAccessToken uses to find
			// it.
			ConfigStore.getInstance().storeAuthCode(authCode, authInfo);

		} else {
			// access was denied; send the client back to its redirection uri with an error
			if (state != null) {
				location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{"error", "access_denied"},{"state", OAuthUtil.encodeUrlUTF8(state)}});
			} else {
				location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{"error", "access_denied"}});
			}

			OAuthUtil.securityLog(clientId, "341", new Object[] {scope});
		}

		// redirectClient answers 302 with this Location header and clears the pipeline.
		GrantUtil.redirectClient(location, pipe);
    }

	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		String clientId = pipe.getAsNonEmptyString("client_id");
		String grantType = pipe.getAsNonEmptyString("grant_type");
		String code = pipe.getAsNonEmptyString("code");
		String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
		
		// The checks run in a fixed order: a missing grant_type, then a wrong grant_type, then a
		// missing code. Each one returns after setting a 400 response.
		if (grantType == null) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8001", "grant_type");
			return;
		}
		if (!"authorization_code".equals(grantType)) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8043", new Object[]{"grant_type", "authorization_code"});
			return;
		}
		
		if (code == null) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8001", "code");
			return;			
		}
		
		ClientRegistration client = null;

		// confidential clients must have client_id if they don't present the client's password
		// we don't require public clients to identify themselves; but if they happen to do so
		// don't let them make the request if there's a problem
		if ( ! Strings.isEmpty(clientId)) {
			client = ConfigStore.getInstance().getClientRegistration(clientId);
			if (client == null) {
				OAuthUtil.securityLog(clientId, "344", null);
				GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8008", clientId);
				return;
			}
		}
		
		AuthCode authInfo = ConfigStore.getInstance().getAuthCode(code);
		if (authInfo == null) {
			// if authCode isn't around, then any grants based on it should be expired
			try {
				// When a code is unknown, any tokens still tied to it are purged. A failed purge
				// is only logged, and the request is rejected either way.
				ConfigStore.getInstance().removeAllTokensForAuthCode(code);
			} catch (SQLException sqle) {
				Server.logError(sqle);
			}
			
			// authcode has been used and removed
			OAuthUtil.securityLog(clientId, "345", null);
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_grant", "ISS.0010.8047", code);
			return;
		}
		
		// From here the client is the one the code was issued to, not the one named in the
		// request.
		client = ConfigStore.getInstance().getClientRegistration(authInfo.getClientId());
		if (client == null) {
			OAuthUtil.securityLog(clientId, "344", null);
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8008", authInfo.getClientId());
			return;
		}

		try {
			// authenticate confidential client
			if ("confidential".equals(client.getType())) {
				// A false result ends the call with no error response set here.
				if ( ! clientAuthenticated(client)) {
					return;
				}
				
				InvokeState.getCurrentUser().getName();
				// The request's client_id must equal the code's client. An omitted client_id is
				// null and fails this check as well.
				if ( ! authInfo.getClientId().equals(clientId)) {
					OAuthUtil.securityLog(clientId, "346", null);
					GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_grant", "ISS.0010.8039", (String)null);
					return;				
				}
			} else if ("public".equals(client.getType())) {
				if ( ! authInfo.getClientId().equals(clientId)) {
					OAuthUtil.securityLog(clientId, "346", null);
					GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_grant", "ISS.0010.8039", (String)null);
					return;				
				}
			}
			
			// check that redirects match 
			String originalRedirectUri = authInfo.getRedirectUri();
			// The supplied uri is decoded before it is compared with the stored one.
			String thisRedirectUri = redirectUri==null?null:URLDecoder.decode(redirectUri, "UTF-8");
			// Both directions are rejected. A code issued without a redirect uri fails if the
			// request sends one, and a code issued with one fails if the request omits it or the
			// uris differ.
			if ((originalRedirectUri == null) && (redirectUri != null)) {
				OAuthUtil.securityLog(clientId, "347", null);
				GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_grant", "ISS.0010.8027", (String)null);
				return;
			} else if ((originalRedirectUri != null) && ((redirectUri == null)	|| !urlsMatch(originalRedirectUri, thisRedirectUri))) {
				OAuthUtil.securityLog(clientId, "347", null);
				GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_grant", "ISS.0010.8009", "redirect_uri");
				return;
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		String tokenId = UUID.generate();
		String accessTokenId = UUID.generate();
		String refreshTokenId = null;
		// A refresh limit of 0 means no refresh token id is generated or returned.
		if (client.getTokenRefreshLimit() != 0) {
			// create a refresh token only if it can be refreshed once
			refreshTokenId = UUID.generate();
		}
		
		try {
			pipe.put("access_token", accessTokenId);
			if (refreshTokenId != null) pipe.put("refresh_token", refreshTokenId);
			pipe.put("token_type", "Bearer");
			pipe.put("expires_in", client.getEffectiveTokenLifetime());
			
			long now = System.currentTimeMillis();
			
			// tokenData starts as a copy of the pipe, so it already holds the token fields put
			// above.
			IDataMap tokenData = new IDataMap(pipe);
			tokenData.put("token_id", tokenId);
			tokenData.put("client_id", client.getClientId());
			tokenData.put("scope", authInfo.getScope());
			tokenData.put("owner_id", authInfo.getResourceOwner());
			tokenData.put("auth_code", code);
			tokenData.put("created_time", now);
			tokenData.put("remaining_refreshes", client.getTokenRefreshLimit());
			long expireTime = 0;
			// For example, a lifetime of 3600 gives an expire time of the current millis plus
			// 3,600,000. A lifetime of 0 or less gives -1.
			if ((client.getEffectiveTokenLifetime()) > 0)
				expireTime = System.currentTimeMillis() + (client.getEffectiveTokenLifetime()*1000L);
			else
				expireTime = -1;
			tokenData.put("expire_time", expireTime);
			
			// store the tokens
			Token tokenInfo = new Token(tokenData);
			ConfigStore.getInstance().storeToken(tokenId, tokenInfo);
			
			AccessToken accessTokenInfo = new AccessToken(tokenData);	
			accessTokenInfo.setBaseToken(tokenInfo);
			// The access token record points to the token stored just above.
			ConfigStore.getInstance().storeAccessToken(accessTokenId, accessTokenInfo);
			
			RefreshToken refreshTokenInfo = new RefreshToken(tokenData);
			ConfigStore.getInstance().storeRefreshToken(refreshTokenId, refreshTokenInfo);
		} catch (Throwable t) {
			// any error should be fatal to this service
			GrantUtil.setAccessTokenErrorResponse("500", "Service Error", "Service Error", "ISS.0010.8049", new String [] {client.getName(), client.getVersion(), t.getLocalizedMessage()});
			// The 500 response is set first, and then the failure is rethrown.
			OAuthUtil.throwServiceException(t);
		}

		// construct final response     
		InvokeState.getCurrentState().setJsonPrettyPrint("true");
		OAuthUtil.setStandardOAuthResponseHeaders();

		// The code is removed only after the tokens are stored. A second exchange of the same code
		// finds no record and takes the purge path above.
		ConfigStore.getInstance().removeAuthCode(code);

		// cleanup pipeline
		pipe.remove("code");
		pipe.remove("redirect_uri");
		pipe.remove("grant_type");
		pipe.remove("response_type");
		pipe.remove("client_id");
		pipe.remove("username");
		pipe.remove("scope");
	}

}
