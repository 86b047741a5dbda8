package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.text.UUID;

import java.util.ArrayList;

/**
 * Implicit grant. The access token is issued while the approval page is being handled and goes
 * back to the client in the redirect URI fragment. The token carries no refreshes.
 */
public class ImplicitGrant extends OAuthGrant {

	/*
	 * Called when the user submits the Approval page. ("Allow" or "Cancel"?)
	 */
	@Override
	public void approve(IDataMap pipe) throws ServiceException {
		// Only the exact string "true" counts as approval. A missing or empty field is handled as
		// a decline.
		boolean approved = "true".equals(pipe.getAsNonEmptyString("approved"));
		String clientId = pipe.getAsNonEmptyString("client_id");
		String grantType = pipe.getAsNonEmptyString("response_type");
		String scope = pipe.getAsNonEmptyString("scope");
		String state = pipe.getAsNonEmptyString("state");
		String redirectUri = null, location = null;

		// Until the client is known there is no registered redirect URI to send an error to, so
		// these checks return before any redirect.
		if (clientId == null) {
			// Parameter is required
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8001", "client_id");
			return;
		}

		ClientRegistration client = ConfigStore.getInstance()
				.getClientRegistration(clientId);
		if (client == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
					"ISS.0010.8008", "client_id");
			return;
		}

		// parameter validity has been checked, now check whether there is a
		// conflict
		redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
		if (redirectUri == null) {
			// redirect URI in client registration doesn't match the supplied
			// one
			return;
		}

		// Validate that the request scope is a subset of what the client
		// registration allows
		GrantUtil.validateScopes(scope, client, pipe);

		if (approved) {
			// Call the appropriate service to get the access token
			try {
				// A fresh map is used so the token fields land in tokenData and not in the
				// approval pipeline. The value of response_type is passed on as grant_type.
				IDataMap tokenData = new IDataMap(
						IDataFactory.create(new Object[][] {
								{ "client_id", clientId },
								{ "grant_type", grantType },
								{ "redirect_uri", redirectUri },
								{ "scope", scope } }));
				getAccessToken(tokenData);

				String accessToken = tokenData.getAsNonEmptyString("access_token");
				String expires = tokenData.getAsNonEmptyString("expires_in");

				ArrayList<String[]> params = new ArrayList<String[]>();
				params.add(new String[] { "access_token", accessToken });
				params.add(new String[] { "token_type", "Bearer" });
				params.add(new String[] { "expires_in", expires });
				// authorize puts the scope on the approval page URL-encoded, so it is decoded
				// before it goes into the fragment.
				params.add(new String[] { "scope", OAuthUtil.decodeUrlUTF8(scope) });
				if (state != null) {
					params.add(new String[] { "state", state });
				}

				// The token goes in the fragment and not the query, because a user agent does not
				// send a fragment to the server.
				location = GrantUtil.appendFragment(redirectUri, params);
			} catch (Exception e) {
				OAuthUtil.throwServiceException(e);
			}
		} else {
			// state is echoed back only when the request carried one.
			if (state != null) {
				location = GrantUtil.appendFragment(redirectUri, new String[][] {
						{ "error", "access_denied" },
						{ "state", OAuthUtil.encodeUrlUTF8(state) } });
			} else {
				location = GrantUtil.appendFragment(redirectUri, new String[][] { { "error",
						"access_denied" } });
			}

			// Log a security event.
			OAuthUtil.securityLog(clientId, "341", new Object[] { scope });
		}

		// Both branches set location. A failure on the approval branch is thrown before it reaches
		// here.
		GrantUtil.redirectClient(location, pipe);
	}

	/*
	 * Gets the access token, following the Implicit Grant flow.
	 */
	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		String clientId = pipe.getAsNonEmptyString("client_id");
		String grantType = pipe.getAsNonEmptyString("grant_type");
		String scope = pipe.getAsNonEmptyString("scope");

		if (grantType == null) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request",
					"invalid_request", "ISS.0010.8001", "grant_type");
			return;
		}

		ClientRegistration client = ConfigStore.getInstance()
				.getClientRegistration(clientId);
		if (client == null) {
			OAuthUtil.securityLog(clientId, "343", null);
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request",
					"invalid_request", "ISS.0010.8008", "client_id");
			return;
		}

		try {
			// A confidential client must be logged in. If it is not, clientAuthenticated sets a
			// Basic challenge header and this returns. A public client needs only a client_id.
			if ("confidential".equals(client.getType())) {
				if (!clientAuthenticated(client)) {
					// Client authentication failed, set by the method
					return;
				}
			} else if ("public".equals(client.getType())) {
				if (clientId == null) {
					OAuthUtil.securityLog(clientId, "343", null);
					GrantUtil.setAccessTokenErrorResponse("400", "Invalid request",
							"invalid_request", "ISS.0010.8001", "client_id");
					return;
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		GrantUtil.validateScopes(scope, client, pipe);

		// tokenId keys the stored Token record. accessTokenId is the bearer value handed to the
		// client.
		String tokenId = UUID.generate();
		String accessTokenId = UUID.generate();

		try {
			User user = InvokeState.getCurrentUser();
			String currentUsername = user == null ? null : user.getName();

			// Added so that the JSON response has the following fields
			pipe.put("access_token", accessTokenId);
			pipe.put("token_type", "Bearer");
			// expires_in is in seconds. expire_time below is in milliseconds.
			pipe.put("expires_in", Integer.valueOf(client.getEffectiveTokenLifetime()));

			long now = System.currentTimeMillis();
			IDataMap tokenData = new IDataMap(pipe);
			tokenData.put("token_id", tokenId);
			tokenData.put("client_id", client.getClientId());
			// The scope reaches here URL-encoded from the approval form, so it is stored decoded.
			tokenData.put("scope", OAuthUtil.decodeUrlUTF8(scope));
			tokenData.put("owner_id", currentUsername);
			tokenData.put("created_time", Long.valueOf(now));

			// There is no refresh token grant for implicit grant
			tokenData.put("remaining_refreshes", Integer.valueOf(0));

			// By default, timestamps are in milliseconds.
			long expireTime = 0L;
			// A lifetime of 3600 gives now + 3,600,000 ms. A lifetime of zero or less stores -1.
			if (client.getEffectiveTokenLifetime() > 0) {
				expireTime = System.currentTimeMillis()
						+ client.getEffectiveTokenLifetime() * 1000L;
			} else {
				// Negative 1, meaning token does not expire.
				expireTime = -1;
			}
			tokenData.put("expire_time", Long.valueOf(expireTime));

			// Create the Token object and store it in the store.
			Token tokenInfo = new com.zallador.is.oauth.config.Token(tokenData);
			// The Token is stored before the AccessToken that points to it through setBaseToken.
			ConfigStore.getInstance().storeToken(tokenId, tokenInfo);

			// Now create the AccessToken object and store it in the store
			// (straightforward)
			AccessToken accessTokenInfo = new AccessToken(tokenData);
			accessTokenInfo.setBaseToken(tokenInfo);

			ConfigStore.getInstance().storeAccessToken(accessTokenId,
					accessTokenInfo);
		} catch (Throwable t) {
			GrantUtil.setAccessTokenErrorResponse("500", "Service Error",
					"Service Error", "ISS.0010.8049", new String[] {
							client.getName(), client.getVersion(),
							t.getLocalizedMessage() });
			OAuthUtil.throwServiceException(t);
		}

		InvokeState.getCurrentState().setJsonPrettyPrint("true");

		try {
			// no-store and no-cache keep caches from holding the token response.
			IData[] headers = {
					IDataFactory.create(new Object[][] {
							{ "fieldName", "Content-type" },
							{ "fieldValue", "application/json;charset=UTF-8" } }),
					IDataFactory.create(new Object[][] {
							{ "fieldName", "Cache-Control" },
							{ "fieldValue", "no-store" } }),
					IDataFactory.create(new Object[][] {
							{ "fieldName", "Pragma" },
							{ "fieldValue", "no-cache" } }) };

			IDataMap input = new IDataMap();
			input.put("headers", headers);
			Service.doInvoke("pub.flow", "setResponseHeaders",
					input.getIData());

			// Weed out some stuff in the pipeline so that the JSON isn't
			// too wordy
			pipe.remove("redirect_uri");
			pipe.remove("grant_type");
			pipe.remove("response_type");
			pipe.remove("client_id");
			pipe.remove("username");
			pipe.remove("scope");
		} catch (Exception e) {
			OAuthUtil.throwServiceException(e);
		}
	}

}
