package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Token;
import com.zallador.is.resources.OAuthErrorBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.util.text.UUID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class forms the base class for all the OAuth 2.0 grant types.
 */

public abstract class OAuthGrant {

	/**
	 * These are the values of response_type or grant_type. "code" and "authorization_code" select
	 * the same grant.
	 */
	public static final String AUTHORIZATION_CODE_GRANT = "code",
			AUTHORIZATION_CODE2_GRANT = "authorization_code", // Same as code just named differently
			IMPLICIT_GRANT = "token", CLIENT_CREDENTIALS_GRANT = "client_credentials",
			OWNER_PASSWORD_GRANT = "password", REFRESH_TOKEN = "refresh_token";

	static final ResourceBundle bundle = new OAuthErrorBundle();

	/**
	 * Returns the grant for the type. For an unknown type this redirects with an
	 * unsupported_<fieldName> error and returns null when a redirect URI can be used, so callers
	 * must handle null. Otherwise it throws IllegalArgumentException.
	 */
	public static OAuthGrant getOAuthGrant(String grantType, String fieldName,
			IDataMap pipe) throws ServiceException {
		if (AUTHORIZATION_CODE_GRANT.equals(grantType)
			|| AUTHORIZATION_CODE2_GRANT.equals(grantType)
			|| REFRESH_TOKEN.equals(grantType)) {
			return new AuthorizationCodeGrant();
		} else if (IMPLICIT_GRANT.equals(grantType)) {
			return new ImplicitGrant();
		} else if (CLIENT_CREDENTIALS_GRANT.equals(grantType)) {
			return new ClientCredentialsGrant();
		} else if (OWNER_PASSWORD_GRANT.equals(grantType)) {
			return new ResourceOwnerPasswordGrant();
		}

		/*
		 * The pipeline parameter was invalid. If we can redirect to the registered redirection URI,
		 * do so.
		 */
		String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
		if (redirectUri == null) {
			redirectUri = GrantUtil.getRegisteredRedirectionUri(pipe);
		} else {
			// A redirect_uri from the request is used only when it is registered for the client.
			ClientRegistration client = ConfigStore.getInstance().getClientRegistration(pipe.getAsNonEmptyString("client_id"));
			// The request URI must equal one of the registered URIs exactly, with no
			// normalization. Otherwise no redirect is made.
			if (client == null || client.getRedirectURIs() == null || !Arrays.asList(client.getRedirectURIs()).contains(redirectUri)) {
				redirectUri = null;
			}
		}

		if (redirectUri != null) {
			// For example, fieldName "response_type" and grantType "foo" give
			// error=unsupported_response_type and "response_type is invalid: foo". This error
			// always goes in the query.
			String location = GrantUtil.appendQueryParams(redirectUri, new String[][] {
					{ "error", "unsupported_" + fieldName },
					{ "error_description", fieldName + " is invalid: " + grantType } });

			GrantUtil.redirectClient(location, pipe);
			return null;
		}

		throw new IllegalArgumentException("Invalid " + fieldName + ": " + grantType);
	}

	
	/**
	 * Return the HTML to be used to display the user authorization page to
	 * authorize the client to access the scopes it has requested.
	 * <p>
	 * The authorize() method implements the following logic:
	 * <ul>
	 * <li>The client_id parameter is validated. If there is no client_id parameter or the client
	 * is not registered, an invalid_request error is returned.</li>
	 * <li>The redirect_uri parameter is checked against the client registration.</li>
	 * <li>If included in the request, the scope parameter is validated. (See below.) If it is not
	 * valid, an error response is returned to the client. It the scope parameter is not included in
	 * the request, the requested scopes are defined to be the scopes associated with the
	 * client.</li>
	 * <li>The approval page (the HTML defined in this OAuth package) is returned to the resource
	 * owner for approval.</li>
	 * </ul>
	 * <p>
	 * The calling method should provide a pipeline containing the following parameters:
	 * <ul>
	 * <li><strong>client_id</strong> - The client ID of the registered client.</li>
	 * <li><strong>response_type</strong> - The type of the OAuth grant.</li>
	 * <li><strong>redirect_uri</strong> - (Optional) A URI defining the redirection endpoint.</li>
	 * <li><strong>scope</strong> - (Optional) A space delimited list of scope values, which the
	 * client would like to authorize.</li>
	 * <li><strong>state</strong> - (Optional) An opaque value used to keep the state between the
	 * request and the callback. This value will be included in the success or error responses from
	 * the server.</li>
	 * </ul>
	 * <p>
	 * The method will return the following fields in the pipeline:
	 * <ul>
	 * <li><strong>$template</strong> - The name of the HTML template holding the page to be
	 * returned.</li>
	 * <li><strong>client_name</strong> - The name of the client.</li>
	 * <li><strong>version</strong> - The version of the client.</li>
	 * <li><strong>redirect_uri</strong> - The URI for client redirection following grant approval.</li>
	 * <li><strong>scope</strong> - The scope parameter originally passed into the pipeline.</li>
	 * <li><strong>scopes</strong> - A scope array, containing the requested scopes, or the scopes
	 * associated with the client if none were requested.</li>
	 * </ul>
	 * <p>
	 * If any of the requested scopes is not a known scope or is outside of the client's
	 * registration, this is treated as an error.
	 */
	public void authorize(IDataMap pipe) throws ServiceException {
		String clientId = pipe.getAsNonEmptyString("client_id");
		String scope = pipe.getAsNonEmptyString("scope");
		String responseType = pipe.getAsNonEmptyString("response_type");
		// For the code flow, errors are put in the query. Every other response type gets them in
		// the fragment.
		int appendType = (responseType.equals(AUTHORIZATION_CODE_GRANT)) ? GrantUtil.TYPE_QUERY
				: GrantUtil.TYPE_FRAGMENT;

		if (clientId == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8001", "client_id");
			return;
		}

		/*
		 * Note that if a client_id parameter is invalid, we return an error page to the user rather
		 * than redirect the user back to the client.
		 */
		ClientRegistration client = ConfigStore.getInstance()
				.getClientRegistration(clientId);
		if (client == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8002", "client_id");
			return;
		}

		/*
		 * The redirection_uri parameter is optional. If it was not supplied, the URI resolved
		 * from the client registration is put into the pipeline.
		 */
		String redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
		if (redirectUri == null) {
			return; // error handled by getRedirectionUriOrSetErrorResponse
		}
		if (!pipe.containsKey("redirect_uri") && redirectUri != null) {
			pipe.put("redirect_uri", redirectUri);
		}

		/*
		 * The scope parameter is optional. If it was not included in the request, we default to the
		 * associated/supported scope types defined in the client registration. Otherwise, we
		 * validate that the specified scopes are associated with the client.
		 */
		String[] scopeTokens = client.getScopes();
		boolean usingClientScopes = true;
		if (scope != null) {
			// "read write" becomes ["read", "write"]. A double space yields an empty token, which
			// has no scope mapping and is rejected below.
			scopeTokens = scope.split(" ");
			usingClientScopes = false;
		}

		// The client must end up with at least one scope, whether requested or registered.
		if (scopeTokens == null || scopeTokens.length == 0) {
			/*
			 * We need at least 1 scope type.
			 */
			String location = GrantUtil.appendToURI(redirectUri, new String[][] {
					{ "error", "invalid_scope" },
					{ "error_description",
							"No scope is associated with the client. At least one scope "
									+ "should be associated with a client." } }, appendType);
			GrantUtil.redirectClient(location, pipe);
			return;
		}

		// Scopes taken from the registration are not checked again.
		if (!usingClientScopes) {
			// Each requested token needs a scope mapping and must also be listed on the client.
			// The first token that fails redirects and stops the loop.
			for (String scopeToken : scopeTokens) {
				// Be sure that the scope token is valid
				if (ConfigStore.getInstance().getScopeMapping(scopeToken) == null) {
					String location = GrantUtil.appendToURI(redirectUri, new String[][] {
							{ "error", "invalid_scope" },
							{ "error_description",
									"A supplied scope token is not recognized: " + scopeToken } },
							appendType);
					GrantUtil.redirectClient(location, pipe);
					return;
				}

				// Be sure that the scope token is associated with the client
				boolean validScope = false;
				if (client.getScopes() != null) {
					for (String clientScope : client.getScopes()) {
						if (scopeToken.equals(clientScope)) {
							validScope = true;
							break;
						}
					}
				}

				if (!validScope) {
					String location = GrantUtil
							.appendToURI(redirectUri,
									new String[][] {
											{ "error", "invalid_scope" },
											{
													"error_description",
													"A supplied scope token ("
															+ scopeToken
															+ ") is not associated with the client." } },
									appendType);
					GrantUtil.redirectClient(location, pipe);
					return;
				}
			}
		}

		// Everything is looking good. Now go to the approval page.
		pipe.put("$template", "OAuth_Approval.html");
		pipe.put("client_name", client.getName());
		pipe.put("version", client.getVersion());
		pipe.put("redirect_uri", redirectUri);
		// approve and ImplicitGrant.getAccessToken decode this value again.
		pipe.put("scope", OAuthUtil.encodeUrlUTF8(scope));
		pipe.put("scopes", scopeTokens);

		OAuthUtil.getApprovalPageSettings(pipe);
	}

	/**
	 * Called when the user submits the Approval page, which contains either the "Allow" or the
	 * "Decline" button.
	 * <p>
	 * The calling method should provide a pipeline containing the following parameters:
	 * <ul>
	 * <li><strong>client_id</strong> - The client ID of the registered client.</li>
	 * <li><strong>response_type</strong> - The type of the OAuth grant.</li>
	 * <li><strong>redirect_uri</strong> - (Optional) A URI defining the redirection endpoint.</li>
	 * <li><strong>scope</strong> - (Optional) A space delimited list of scope values, which the
	 * client would like to authorize.</li>
	 * <li><strong>state</strong> - (Optional) An opaque value used to keep the state between the
	 * request and the callback. This value will be included in the success or error responses from
	 * the server.</li>
	 * </ul>
	 * <p>
	 * The method will return the following fields in the pipeline:
	 * <ul>
	 * <li><strong>redirect_uri</strong> - The URI for client redirection following grant approval.</li>
	 * </ul>
	 */
	public abstract void approve(IDataMap pipe) throws ServiceException;

	/**
	 * Gets the access token based on the specific grant type selected by the client.
	 */
	public abstract void getAccessToken(IDataMap pipe) throws ServiceException;

	/**
	 * Refresh the access token.
	 */
	public void refreshAccessToken(IDataMap pipe) throws ServiceException {
		String grantType = pipe.getAsNonEmptyString("grant_type"),
				refreshToken = pipe.getAsNonEmptyString("refresh_token"),
				scope = pipe.getAsNonEmptyString("scope");

		/*
		 * Validate the grant_type parameter.
		 */
		if (grantType == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8001", "grant_type");
			return;
		} else if (!REFRESH_TOKEN.equals(grantType)) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request",
					"invalid_request", "ISS.0010.8043", new Object[] { "grant_type", REFRESH_TOKEN });
			return;
		}

		if (refreshToken == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8001", "refresh_token");
			return;
		}

		// Be sure that the refresh token parameter is valid
		RefreshToken refreshTokenInfo = ConfigStore.getInstance().getRefreshToken(refreshToken);
		if (refreshTokenInfo == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8005", (String) null);
			return;
		}

		// The refresh token refers to its Token record only by id. The owning client is read from
		// that record.
		Token tokenInfo = ConfigStore.getInstance().getToken(
				refreshTokenInfo.getTokenId());
		String clientId = tokenInfo.getClientId();

		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(
				clientId);

		// Ensure that the client authenticates, if it is a confidential client
		if (!clientOkayForRefresh(client)) {
			// clientOkayForRefresh has already set the error response.
			return;
		}

		// Be sure that the scope parameter is a subset of the original scope
		if (!scopeOkayForRefresh(tokenInfo, scope, pipe)) {
			return;
		}

		/*
		 * A new access token is created on each refresh and the previous one is removed.
		 */
		AccessToken accessTokenInfo = ConfigStore.getInstance().getAccessToken(
				tokenInfo.getAccessTokenId());
		String previousAccessTokenId = tokenInfo.getAccessTokenId();
		// The new access token replaces the old one on the same Token record.
		String newAccessTokenId = UUID.generate();

		AccessToken newAccessTokenInfo = new AccessToken();
		newAccessTokenInfo.setAccessTokenId(newAccessTokenId);
		newAccessTokenInfo.setTokenId(tokenInfo.getTokenId());

		long timeNow = System.currentTimeMillis();
		newAccessTokenInfo.setCreatedTime(timeNow);

		// By default, timestamps are in milliseconds.
		long expireTime = 0L;
		// A lifetime of 600 gives now + 600,000 ms. A lifetime of zero or less stores -1, meaning
		// no expiry.
		if (client.getEffectiveTokenLifetime() > 0) {
			expireTime = System.currentTimeMillis()
					+ client.getEffectiveTokenLifetime() * 1000L;
		} else {
			// Negative 1, meaning token does not expire.
			expireTime = -1;
		}
		newAccessTokenInfo.setExpireTime(expireTime);
		newAccessTokenInfo.setUpdate(false);

		tokenInfo.setUpdate(true);
		// A positive count is decremented; for example, 1 becomes 0. At 0 this refresh still
		// succeeds, and then the refresh token is deleted and unlinked. A negative count is never
		// decremented, so it never reaches 0.
		int remainingRefreshes = refreshTokenInfo.getRemainingRefreshes();
		boolean deleteRefreshToken = false;
		if (refreshTokenInfo.getRemainingRefreshes() > 0) {
			--remainingRefreshes;
			refreshTokenInfo.setRemainingRefreshes(remainingRefreshes);
		}

		if (remainingRefreshes == 0) {
			deleteRefreshToken = true;
			tokenInfo.setRefreshTokenId(null);
		}
		tokenInfo.setAccessTokenId(newAccessTokenId);
		tokenInfo.setDbUpdatePending(true);
		// The Token is stored before the new access token that references it.
		ConfigStore.getInstance().storeToken(tokenInfo.getTokenId(), tokenInfo);

		refreshTokenInfo.setLastRefreshedTime(timeNow);
		newAccessTokenInfo.setBaseToken(tokenInfo);

		ConfigStore.getInstance().storeAccessToken(newAccessTokenId, newAccessTokenInfo);
		if (deleteRefreshToken) {
			ConfigStore.getInstance().removeRefreshToken(refreshToken);
		} else {
			ConfigStore.getInstance().storeRefreshToken(refreshToken, refreshTokenInfo);
		}

		pipe.put("access_token", newAccessTokenId);
		pipe.put("token_type", "Bearer");

		InvokeState.getCurrentState().setJsonPrettyPrint("true");
		OAuthUtil.setStandardOAuthResponseHeaders();

		// The old access token is removed only after the new one and the updated Token are stored.
		if (accessTokenInfo != null) {
			accessTokenInfo.setBaseToken(tokenInfo);
			ConfigStore.getInstance().removeAccessToken(previousAccessTokenId);
		}
	}

	/**
	 * Only confidential clients are checked. They must be logged in as the client that owns the
	 * token. On failure the error response is set and false is returned.
	 */
	private boolean clientOkayForRefresh(ClientRegistration client) throws ServiceException {
		boolean ok = true;
		if ("confidential".equals(client.getType())) {
			try {
				if (!clientAuthenticated(client)) {
					ok = false;
				} else {
					String clientId = client.getClientId();
					String currentClientId = InvokeState.getCurrentUser().getName();
					if (!clientId.equals(currentClientId)) {
						OAuthUtil.securityLog(clientId, "349", null);
						GrantUtil.setAccessTokenErrorResponse("400", "Invalid request",
								"invalid_grant", "ISS.0010.8038", (String) null);
						ok = false;
					}
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
		return ok;
	}

	/**
	 * With no requested scope, the original scopes are reused and put into the pipeline
	 * space-joined with a trailing space. For example, ["read", "write"] becomes "read write ".
	 */
	private boolean scopeOkayForRefresh(Token tokenInfo, String scope, IDataMap pipe) throws ServiceException {
		boolean ok = true;
		String[] origScopeArray = tokenInfo.getScopes();
		StringBuffer origScope = new StringBuffer();
		for (String os : origScopeArray) {
			origScope.append(os).append(' ');
		}

		if (scope == null) {
			scope = origScope.toString();
			pipe.put("scope", scope);
		} else if (origScope.length() > 0) {
			if (scopeHasExpanded(origScope.toString(), scope)) {
				Object[] args = new Object[] { origScope.toString(), scope };
				OAuthUtil.securityLog(tokenInfo.getClientId(), "349", args);
				GrantUtil.setAccessTokenErrorResponse("400", "Invalid request",
						"invalid_scope", "ISS.0010.8028", args);
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Example: with old "read write ", the new scope "read" returns false and "read admin" returns
	 * true. The trailing space adds no token, because split drops trailing empties. Duplicates
	 * count toward the length check, so "read read" against "read" returns true. A null argument
	 * gives false.
	 */
	protected static boolean scopeHasExpanded(String originalScope, String scope) {
		boolean expanded = false;

		if (originalScope != null && scope != null) {
			String[] oldScopes = originalScope.split(" ");
			String[] newScopes = scope.split(" ");
			if (newScopes.length > oldScopes.length) {
				return true;
			}

			HashSet<String> oldSet = new HashSet<String>(oldScopes.length);
			
			for (String oldScope: oldScopes) {
				oldSet.add(oldScope);
			}
			
			for (String newScope : newScopes) {
				if (!oldSet.contains(newScope)) {
					expanded = true;
					break;
				}
			}
		}

		return expanded;
	}

	/**
	 * Makes sure the client is authenticated. Returns true if client authenticated; otherwise
	 * sets a Basic authentication challenge header and returns false.
	 */
	protected boolean clientAuthenticated(ClientRegistration client) throws Exception {
		User user = InvokeState.getCurrentUser();
		// Any logged-in user except one named "Default" counts as an authenticated client.
		if (user != null && !"Default".equals(user.getName())) {
			return true;
		}

		String realm = System.getProperty("watt.server.http.securityRealm"),
				authEnc = System.getProperty("watt.server.http.authorizationEncoding"),
				basicAuthField;

		// With both properties blank, the header becomes Basic realm="Integration Server"
		// encoding="UTF-8".
		realm = (realm == null || realm.trim().length() == 0) ? "Integration Server"
				: realm;
		authEnc = (authEnc == null || authEnc.trim().length() == 0) ? "UTF-8" : authEnc;

		basicAuthField = "Basic realm=\"" + realm + "\" encoding=\"" + authEnc + "\"";
		setResponseHeader("WWW-Authenticate", basicAuthField);
		return false;
	}

	/**
	 * The client of a token request that has no authorization code: client_id, or the client that
	 * logged in. A confidential client must log in as itself; null when the error response is set.
	 */
	protected ClientRegistration tokenRequestClient(IDataMap pipe) throws ServiceException {
		String clientId = pipe.getAsNonEmptyString("client_id");
		User user = InvokeState.getCurrentUser();
		// Without client_id, the logged-in user's name is taken as the client id.
		if (clientId == null && user != null && !"Default".equals(user.getName())) {
			clientId = user.getName();
		}
		if (clientId == null) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8001", "client_id");
			return null;
		}
		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
		if (client == null) {
			OAuthUtil.securityLog(clientId, "344", null);
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8008", clientId);
			return null;
		}
		if ("confidential".equals(client.getType())) {
			try {
				if (!clientAuthenticated(client)) {
					return null;
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
			// A confidential client logged in as some other user is rejected with invalid_client.
			if (!clientId.equals(InvokeState.getCurrentUser().getName())) {
				OAuthUtil.securityLog(clientId, "344", null);
				GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_client", "ISS.0010.8008", clientId);
				return null;
			}
		}
		return client;
	}

	/**
	 * Issues a grant to the client for the resource owner: an access token, and a refresh token
	 * when refreshable and the client's refresh limit allows one; both are stored and returned as
	 * the token endpoint answers.
	 */
	protected void issueToken(IDataMap pipe, ClientRegistration client, String scope, String ownerId,
			boolean refreshable) throws ServiceException {
		String tokenId = UUID.generate();
		String accessTokenId = UUID.generate();
		// A refresh limit of 0 gives no refresh token. A negative limit still gets one.
		String refreshTokenId = (refreshable && client.getTokenRefreshLimit() != 0) ? UUID.generate() : null;
		int lifetime = client.getEffectiveTokenLifetime();
		try {
			pipe.put("access_token", accessTokenId);
			if (refreshTokenId != null) pipe.put("refresh_token", refreshTokenId);
			pipe.put("token_type", "Bearer");
			pipe.put("expires_in", lifetime);

			// a copy: the grant's own fields stay out of the response
			IDataMap tokenData = new IDataMap((Map<String, Object>) pipe);
			tokenData.put("token_id", tokenId);
			tokenData.put("client_id", client.getClientId());
			tokenData.put("scope", scope);
			// When no scope was requested, the client's registered scopes are stored on the token.
			if (scope == null) tokenData.put("scopes", client.getScopes());
			tokenData.put("owner_id", ownerId);
			tokenData.put("created_time", System.currentTimeMillis());
			tokenData.put("remaining_refreshes", client.getTokenRefreshLimit());
			// A lifetime of 600 gives now + 600,000 ms. A lifetime of zero or less gives -1.
			tokenData.put("expire_time", lifetime > 0 ? System.currentTimeMillis() + lifetime * 1000L : -1L);

			Token tokenInfo = new Token(tokenData);
			ConfigStore.getInstance().storeToken(tokenId, tokenInfo);
			AccessToken accessTokenInfo = new AccessToken(tokenData);
			accessTokenInfo.setBaseToken(tokenInfo);
			ConfigStore.getInstance().storeAccessToken(accessTokenId, accessTokenInfo);
			ConfigStore.getInstance().storeRefreshToken(refreshTokenId, new RefreshToken(tokenData));
		} catch (Throwable t) {
			GrantUtil.setAccessTokenErrorResponse("500", "Service Error", "Service Error", "ISS.0010.8049", new String [] {client.getName(), client.getVersion(), t.getLocalizedMessage()});
			OAuthUtil.throwServiceException(t);
		}

		InvokeState.getCurrentState().setJsonPrettyPrint("true");
		OAuthUtil.setStandardOAuthResponseHeaders();
		// Removing the inputs, including password and client_secret, keeps them out of the JSON
		// answer.
		for (String input : new String[] {"grant_type", "client_id", "client_secret", "username", "password", "scope"}) {
			pipe.remove(input);
		}
	}

	/**
	 * Determine whether the URI's match after normalization.
	 */
	protected static boolean urlsMatch(String url1, String url2) throws URISyntaxException {
		URI u1 = new URI(url1).normalize(), u2 = new URI(url2).normalize();
		return u1.equals(u2);
	}

	protected void setResponseHeader(String name, String value) {
		InvokeState state = InvokeState.getCurrentState();
		// Outside a request there is no invoke state, so no header is set.
		if (state == null) {
			return;
		}
		ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
		if (protocolInfo instanceof ProtocolState) {
			((ProtocolState) protocolInfo).setResponseFieldValue(name, value);
		}

	}

}
