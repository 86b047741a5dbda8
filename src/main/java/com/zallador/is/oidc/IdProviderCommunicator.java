/*
 * Talks to an OpenID Connect identity provider for one IdProvider configuration: it builds the
 * authorization-endpoint redirect, exchanges an authorization code for tokens, fetches UserInfo,
 * and looks up the provider's signing keys by key id. Every outbound call goes through the
 * pub.client:http service, and JSON bodies are decoded with JSONCoder. Before a redirect, the
 * original request is stored in a shared Ehcache under a fresh UUID that travels as the state
 * parameter; the callback later reads and removes it through the static getActiveRequest. Failures
 * become OpenIDRedirectionException objects built by createException, carrying a status, a
 * form-encoded error body and headers.
 */
package com.zallador.is.oidc;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.text.Strings;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class IdProviderCommunicator {
	public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String CODE_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.security.openid/codeCallback";
	public static final String IMPLICIT_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.security.openid/implicitCallback";
	private static final String ACTIVE_REQUEST_CACHE_NM = "ActiveOpenIDRequests";
	/**
	 * The delimiter is kept with a regex-escaped form because '^' is a regex anchor and would not
	 * split literally.
	 */
	private static final char ACTIVE_REQUEST_ELEMENT_DELIM = '^';
	private static final String ACTIVE_REQUEST_ELEMENT_DELIM_REGEX = "\\" + ACTIVE_REQUEST_ELEMENT_DELIM;
	/**
	 * Shared by every instance and filled lazily by getActiveRequestCache, so all providers store
	 * their pending requests in one cache.
	 */
	private static Ehcache activeRequests = null;

	private IdProvider provider;
	private String redirectionEndpoint = null;
	private String acrValues = null;
	/**
	 * Maps a key id (kid) to that key's JWK re-encoded as a JSON string; it is replaced as a whole
	 * by loadProviderKeys, never edited in place.
	 */
	private HashMap<String, String> providerKeys = new HashMap<String, String>();

	/**
	 * Index positions in the three-slot array returned by requestUserInfoToken.
	 */
	public static final int USERINFO_TOKEN = 0;
	public static final int USERINFO_CONTENTTYPE = 1;
	public static final int USERINFO_ERROR = 2;

	public IdProviderCommunicator (IdProvider idProvider) {
		provider = idProvider;
	}

	/**
	 * Sends a form-encoded POST to the token endpoint and returns the decoded JSON body; the
	 * response status is not examined here.
	 */
	public IData requestAccessAndIdTokens (String authCode) throws Exception {
		StringBuilder body = new StringBuilder();

		body.append( "grant_type=authorization_code");
		body.append( "&code=").append(authCode);
		body.append( "&redirect_uri=").append(getURLEncodedRedirectionEndpoint());

		// Must run before buildIdTokenRequestInputs, which copies the finished body into the
		// request, so client_secret_post credentials would otherwise be lost.
		appendCredentialsToTokenRequest (body);

		Object[][] inputs = buildIdTokenRequestInputs (body);
		IData request = IDataFactory.create(inputs);
		IData response = Service.doInvoke("pub.client", "http", request);
		return getJSONResponseContent (response);
	}

	/**
	 * Chooses where client credentials go, based on token_endpoint_auth_method: private_key_jwt
	 * throws UnsupportedOperationException, client_secret_post appends id and secret to the body,
	 * and client_secret_basic leaves the body alone because buildIdTokenRequestInputs sends a
	 * BASIC auth block. A null method adds nothing, and any other value raises a 500 configuration
	 * exception.
	 */
	private void appendCredentialsToTokenRequest (StringBuilder body) throws PasswordManagerException, OpenIDRedirectionException {
		if ("private_key_jwt".equals(provider.token_endpoint_auth_method)) {
			String msg = IdProviderHelper.formatMessage("ISS.0019.7032", "private_key_jwt");
			throw new UnsupportedOperationException (msg);
		} else if ("client_secret_post".equals(provider.token_endpoint_auth_method)) {
			body.append( "&client_id=").append(provider.getClientId());
			body.append( "&client_secret=").append(getUnencryptedClientSecret());
		} else if ("client_secret_basic".equals(provider.token_endpoint_auth_method)) {
			// nothing to do
		} else if (null != provider.token_endpoint_auth_method) {
			// unknown value
			String msg = IdProviderHelper.formatMessage("ISS.0019.7042", provider.getName());
			OpenIDRedirectionException ex = createException("500", "Configuration Error", "invalid_request", msg, null);
			throw ex;			
		}		
	}

	/**
	 * Produces the pub.client:http inputs; the two branches differ only in the "auth" entry, which
	 * is present only for client_secret_basic.
	 */
	private Object[][] buildIdTokenRequestInputs (StringBuilder body) throws Exception {
		Object[][] inputs = (Object[][]) null;

		if ("client_secret_basic".equals(provider.token_endpoint_auth_method)) {
			String clientSecret = null;

			clientSecret = getUnencryptedClientSecret();
			inputs = new Object[][] {
					{ "url", provider.getTokenEndpoint() },
					{ "method", "post" },
					{ "loadAs", "bytes" },
					{ "data", IDataFactory.create(new String[][] {
						{ "string", body.toString() }
					})},
					{ "auth", IDataFactory.create(new Object[][] {
						{ "type", "BASIC" },
						{ "user", provider.getClientId() },
						{ "pass", clientSecret }
					})},
					{ "headers", IDataFactory.create(new String[][] {
							{ "Content-type", FORM_URLENCODED }
					})}
			};
		} else {
			inputs = new Object[][] {
					{ "url", provider.getTokenEndpoint() },
					{ "method", "post" },
					{ "loadAs", "bytes" },
					{ "data", IDataFactory.create(new String[][] {
						{ "string", body.toString() }
					})},
					{ "headers", IDataFactory.create(new String[][] {
							{ "Content-type", FORM_URLENCODED }
					})}
			};
		}

		return inputs;
	}


	/**
	 * Calls the UserInfo endpoint with the access token as a bearer credential. The result holds
	 * the token in slot USERINFO_TOKEN (a String for JWT, an IData for JSON), the content type in
	 * slot USERINFO_CONTENTTYPE, and, on a non-2xx status, parsed WWW-Authenticate details in slot
	 * USERINFO_ERROR.
	 */
	public Object[] requestUserInfoToken (String accessToken) throws Exception {
		Object[] returnData = new Object[3];
		String contentType = null;
		String tokenString = null;
		IData tokenData = null;

		// Build request inputs
		Object[][] inputs = new Object[][] {
				{ "url", provider.userinfo_endpoint },
				{ "method", "get" },
				{ "loadAs", "bytes" },
				{ "auth", IDataFactory.create(new Object[][] {
					{ "type", "BEARER" },
					{ "token", accessToken }
				})}
		};

		// Invoke the service
		IData request = IDataFactory.create(inputs);
		IData response = Service.doInvoke("pub.client", "http", request);

		// Check the response code.
		IDataMap responseMap = new IDataMap(response);
		String statusStr = (String)responseMap.getNested("header", "status");
		// A missing or non-numeric status makes Integer.parseInt throw NumberFormatException.
		int status = Integer.parseInt(statusStr);

		// An error status does not stop processing; the body is still read and returned alongside
		// the error details.
		if (status < 200 || status > 299) {
			returnData[USERINFO_ERROR] = getErrorInfo (responseMap);
		}

		// Return the contents of the token
		byte[] tokenBytes = null;
		contentType = getContentType(responseMap);
		returnData[USERINFO_CONTENTTYPE] = contentType;

		// UserInfo may come back either as a JWT or as JSON; accept both.
		if (contentType != null && contentType.startsWith("application/jwt")) {
			tokenBytes = getJWTResponseContent (response);
			if (tokenBytes != null) {
				// Decodes the JWT bytes with the platform default charset.
				tokenString = new String (tokenBytes);
				returnData[USERINFO_TOKEN] = tokenString;
			}
		} else if (contentType != null && contentType.startsWith("application/json")) {
			tokenData = getJSONResponseContent (response);
			returnData[USERINFO_TOKEN] = tokenData;
		} else {
			// Any other content type, including a missing one, is rejected with a 401
			// invalid_grant exception.
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7033", "userinfo_endpoint", contentType);
			OpenIDRedirectionException ex = createException ("401", "Unauthorized", "invalid_grant", errDesc, null);
			throw ex;
		}

		return returnData;
	}

	/**
	 * Splits the WWW-Authenticate header on commas and keeps the text after each recognised
	 * prefix; the substring offsets 6, 18 and 10 are the lengths of "error=", "error_description="
	 * and "error_uri=". For example, "error=invalid_token, error_description=expired" yields error
	 * "invalid_token" and error_description "expired". Without the header the result is empty.
	 */
	private IData getErrorInfo (IDataMap httpResponse) {
		IDataMap errorInfo = new IDataMap();

		String wwwAuth = (String) httpResponse.getNested("header", "lines", "WWW-Authenticate");
		if (wwwAuth != null) {
			String tokens[] = wwwAuth.split(",");
			for (String token : tokens) {
				if (token.trim().startsWith("error=")) {
					errorInfo.put("error", token.trim().substring(6));
				} else if (token.trim().startsWith("error_description=")) {
					errorInfo.put("error_description", token.trim().substring(18));
				} else if (token.trim().startsWith("error_uri=")) {
					errorInfo.put("error_uri", token.trim().substring(10));
				}
			}
		} 

		return errorInfo.getIData();
	}

	private String getContentType (IDataMap responseMap) {
		String contentType = null;

		IData hdr = (IData) responseMap.getNested("header", "lines");
		IDataMap hdrMap = new IDataMap(hdr);

		// Header names are compared case-insensitively, and if several keys match, the last one
		// seen wins.
		for (String key : hdrMap.keySet()) {
			if ("Content-type".equalsIgnoreCase(key)) {
				contentType = hdrMap.getAsNonEmptyString(key);
			}
		}

		return contentType;
	}

	/**
	 * Returns null for a null response; otherwise it JSON-decodes the raw "body/bytes" that the
	 * loadAs=bytes option produced.
	 */
	private IData getJSONResponseContent (IData response) throws InvalidDatatypeException, IOException {
		IData tokenData = null;

		if (response != null) {
			IDataMap data = new IDataMap(response);
			byte[] bytes = (byte[]) data.getNested("body", "bytes");
			JSONCoder coder = new JSONCoder();
			Values tokenValues = coder.decodeFromBytes(bytes);
			tokenData = tokenValues.getIData();
		}

		return tokenData;
	}

	private byte[] getJWTResponseContent (IData response) {
		byte[] tokenBytes = null;

		if (response != null) {
			IDataMap data = new IDataMap(response);
			tokenBytes = (byte[]) data.getNested("body", "bytes");
		}

		return tokenBytes;
	}


	/**
	 * Appends the query string only when requestMethod is 0 or 6; for any other value the bare
	 * authorization endpoint is returned and no state entry is saved.
	 */
	public String getAuthorizationEndpointURI(String requestURI, int requestMethod) {
		StringBuilder sb = new StringBuilder();

		sb.append(provider.authorization_endpoint);
		if (requestMethod == 0 || requestMethod == 6) {
			sb.append('?').append(getAuthorizationEndpointParams(requestURI, true));
		}

		return sb.toString();
	}


	/**
	 * Builds the authorization request parameters. oidcFlow 0 selects the code flow; any other
	 * value selects the implicit flow ("id_token token"). The urlEncode flag switches between
	 * encoded and plain forms of the redirect URI, scope and default prompt. Each call with a
	 * non-empty requestURI stores a new cache entry, so two calls produce two different state
	 * values.
	 */
	public String getAuthorizationEndpointParams(String requestURI, boolean urlEncode) {
		StringBuilder sb = new StringBuilder();

		// Response Type
		if (provider.oidcFlow == 0) {
			sb.append("response_type=code");
		} else {
			sb.append("response_type=id_token token");
		}

		// Client ID
		sb.append("&client_id=").append(provider.clientId);


		// Redirect URI
		if (urlEncode) {
			sb.append("&redirect_uri=").append(getURLEncodedRedirectionEndpoint());
		} else {
			try {
				// Decoding the encoded endpoint gives the plain URL; if UTF-8 were unsupported the
				// redirect_uri parameter would simply be omitted.
				String redirEndpt = URLDecoder.decode(getURLEncodedRedirectionEndpoint(), "UTF-8");
				sb.append("&redirect_uri=").append(redirEndpt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Scope is always "openid" and, when a userinfo endpoint exists, also "profile", "email",
		// "address" and "phone".
		if (provider.userinfo_endpoint == null) {
			sb.append("&scope=openid");
		} else {
			if (urlEncode) {
				sb.append("&scope=openid+profile+email+address+phone");
			} else {
				sb.append("&scope=openid profile email address phone");
			}
		}

		// Rest of this can only be built if we have a request URI passed by the user.
		if (!requestURI.isEmpty()) {
			// State is the UUID that refers to the request to return to in the response.
			String stateValue = saveActiveRequest(requestURI);
			sb.append("&state=").append(stateValue);

			// Display to be used by the provider
			if (provider.display != null && !provider.display.isEmpty()) {
				sb.append("&display=").append(provider.display);
			}
			// Prompt to grant permission
			if (provider.prompt != null && !provider.prompt.isEmpty()) {
				sb.append("&prompt=").append(provider.prompt);
			} else {
				// The default prompt is percent-encoded only when urlEncode is true.
				sb.append("&prompt=").append(urlEncode ? "login%20consent%20select_account" : "login consent select_account");
			}

			// Maximum age of the last local authentication in seconds.  Only positive values are sent.
			if (provider.maxAge > 0) {
				sb.append("&max_age=").append(Long.toString(provider.maxAge));
			}

			// UI Locales is a space-separated list of strings.
			if (provider.uiLocales != null && provider.uiLocales.length>0) {
				sb.append("&ui_locales=").append(Strings.cat(provider.uiLocales, " "));
			}
			if (provider.claimsLocales != null && provider.claimsLocales.length>0) {
				sb.append("&claims_locales=").append(Strings.cat(provider.claimsLocales, " "));
			}

			// ACR Values are built on the fly from the minimum acr setting.
			if (provider.minimumACR > -1) {
				// minimumACR of -1 or lower omits acr_values entirely.
				sb.append("&acr_values=").append(buildAcrValues());
			}

			return sb.toString();
		} else {
			throw new IllegalStateException("Requested resource is unknown while assembling authentication endpoint URI.");
		}
	}


	private String getURLEncodedRedirectionEndpoint() {
		if (redirectionEndpoint == null) {
			StringBuilder sb = new StringBuilder("https://");
			String hostPort = provider.getRedirectionEndpointHostAndPort();
			sb.append(hostPort);
			String uri = provider.getRedirectionEndpointURI();
			if (uri != null && !uri.isEmpty()) {
				sb.append(uri);
			} else {
				if (provider.oidcFlow == 0) {
					sb.append(CODE_FLOW_REDIRECTION_ENDPOINT);
				} else {
					sb.append(IMPLICIT_FLOW_REDIRECTION_ENDPOINT);
				}
			}

			try {
				provider.redirectionEndpoint = URLEncoder.encode (sb.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {}
		}

		return provider.redirectionEndpoint;
	}

	/**
	 * Lists the requested level and every higher level down from 4; for example, minimumACR 1
	 * gives "4 3 2 1", and any value outside 0–4 falls back to "4 3 2". The string is computed
	 * once and reused until resetCalculatedQueryParams clears it.
	 */
	private String buildAcrValues() {
		if (acrValues == null) {
			switch(provider.minimumACR) {
				case 0:
					acrValues = "4 3 2 1 0";
					break;
				case 1:
					acrValues = "4 3 2 1";
					break;
				case 2:
					acrValues = "4 3 2";
					break;
				case 3:
					acrValues = "4 3";
					break;
				case 4:
					acrValues = "4";
					break;
				default:
					acrValues = "4 3 2";
					break;
			}
		}

		return acrValues;
	}

	/**
	 * Clears the cached acr_values so the next buildAcrValues call recomputes it from the
	 * provider's current minimumACR.
	 */
	void resetCalculatedQueryParams() {
		acrValues = null;
	}

	/**
	 * Resolves the client secret through the password manager alias; a failure is written to the
	 * audit error log with the provider name and then rethrown unchanged.
	 */
	private String getUnencryptedClientSecret() throws PasswordManagerException {
		try {
			String pwAlias = provider.getClientSecretPassmanAlias();
			return OpenIDPasswordHelper.getPassword(pwAlias);
		} catch (PasswordManagerException e) {
			StringBuilder msg = new StringBuilder();
			msg.append(IdProviderHelper.formatMessage("ISS.0019.7004", provider.getName()));
			msg.append(": ");
			msg.append(e.getLocalizedMessage());
			AuditLogManager.errorLog(msg.toString(), e);
			throw e;
		}
	}

	/**
	 * Fetches the JWKS document from jwks_uri, requiring a 2xx status, a JSON content type and a
	 * non-empty "keys" array, each failure raising a 401 invalid_grant exception. The new map is
	 * assigned only after every key is processed, so a failed load leaves the previous keys in
	 * place. A duplicate kid keeps the later key.
	 */
	private void loadProviderKeys() throws Exception {
		// Build request inputs
		Object[][] inputs = new Object[][] {
				{ "url", provider.jwks_uri },
				{ "method", "get" },
				{ "loadAs", "bytes" }
		};

		// Invoke the service
		IData request = IDataFactory.create(inputs);
		IData response = Service.doInvoke("pub.client", "http", request);

		// Check the response code.
		IDataMap responseMap = new IDataMap(response);
		String statusStr = (String)responseMap.getNested("header", "status");
		int status = Integer.parseInt(statusStr);
		String errDesc;

		if (status < 200 || status > 299) {
			String reason = (String)responseMap.getNested("header", "statusMessage");
			errDesc = IdProviderHelper.formatMessage("ISS.0019.7036", "jwks_uri", status, reason);
			OpenIDRedirectionException ex = createException ("401", "Unauthorized", "invalid_grant", errDesc, null);
			throw ex;
		}

		// Check the content type.
		String contentType = getContentType(responseMap);
		if (contentType == null || !contentType.startsWith("application/json")) {
			errDesc = IdProviderHelper.formatMessage("ISS.0019.7033", "jwks_uri", contentType);
			OpenIDRedirectionException ex = createException ("401", "Unauthorized", "invalid_grant", errDesc, null);
			throw ex;
		}

		// Get the keys document from the provider
		IData idPKeys = getJSONResponseContent (response);

		IDataMap idPKeyMap = new IDataMap (idPKeys);
		IData[] keys = idPKeyMap.getAsIDataArray("keys");
		if (keys == null || keys.length == 0) {
			errDesc = IdProviderHelper.formatMessage("ISS.0019.7034");
			OpenIDRedirectionException ex = createException ("401", "Unauthorized", "invalid_grant", errDesc, null);
			throw ex;
		}

		// Place each of the keys in the map this object holds
		JSONCoder jcoder = new JSONCoder();
		HashMap<String, String> localMap = new HashMap<String, String>();
		for (IData key : keys) {
			IDataMap keyMap = new IDataMap (key);
			String kid = keyMap.getAsNonEmptyString("kid");
			String jwk = new String (jcoder.encodeToBytes(Values.use(key)));

			localMap.put(kid, jwk);
		}

		providerKeys = localMap;
	}

	/**
	 * Looks the kid up in the current map, and on a miss reloads the whole key set once before
	 * giving up with a 401 exception; a kid absent from the provider therefore costs one HTTP
	 * fetch per lookup.
	 */
	public String getProviderKey(String kid) throws Exception {
		String jwk = providerKeys.get(kid);

		if (jwk == null) {
			loadProviderKeys();
			jwk = providerKeys.get(kid);

			if (jwk == null) {
				String errDesc = IdProviderHelper.formatMessage("ISS.0019.7035", kid);
				OpenIDRedirectionException ex = createException ("401", "Unauthorized", "invalid_grant", errDesc, null);
				throw ex;
			}
		}

		return jwk;
	}




	/**
	 * Records the provider name, the requested URI, the current session id and the HTTP method
	 * under a new UUID, stored as the request's string form, and returns the UUID for use as the
	 * state parameter.
	 */
	private String saveActiveRequest(String requestURI) {
		String key = UUID.generate();
		OpenIDRequest request = new OpenIDRequest( provider.getName(), requestURI, InvokeState.getCurrentSession().getSessionID(), getHttpMethod() );
		Element el = new Element (key, request.toString());
		getActiveRequestCache().put(el);
		return key;
	}

	/**
	 * Single-use lookup: a found entry is parsed back with OpenIDRequest.fromString and removed,
	 * so a second call with the same id returns null, as does an unknown id.
	 */
	public static OpenIDRequest getActiveRequest(String id) {
		OpenIDRequest request = null;

		Element el = getActiveRequestCache().get(id);
		if (el != null) {
			String val = (String) el.getObjectValue();
			request = OpenIDRequest.fromString(val);
			getActiveRequestCache().remove(id);
		}

		return request;
	}

	/**
	 * Resolves the cache from the "Core" cache manager on first use and keeps the reference in the
	 * static field.
	 */
	private static Ehcache getActiveRequestCache() {
		if (activeRequests == null) {
			String cmName = CacheManagerUtil.generateCacheManagerName("Core");
			CacheManager cm = CacheManagerUtil.getCacheManager(cmName);
			activeRequests = cm.getEhcache(ACTIVE_REQUEST_CACHE_NM);
		}
		return activeRequests;
	}
	
	/**
	 * Returns 0 when there is no current invoke state or when its protocol info is not a
	 * ProtocolState; otherwise it returns that state's request type.
	 */
	private static int getHttpMethod() {
		int method = 0;
		InvokeState is = InvokeState.getCurrentState();	
		ProtocolInfoIf pi = null;

		if (is != null) {
			pi = is.getProtocolInfoIf();
			if (pi != null && pi instanceof com.wm.app.b2b.server.ProtocolState) {
				ProtocolState ps = (ProtocolState)pi;
				method = ps.getRequestType();
			}
		}

		return method;
	}

	
	/**
	 * When a cause is given, the exception message comes from the cause and errDesc only reaches
	 * the body and header. A null status defaults to "401", and a 401 also clears the ssnid
	 * cookie. When the system property watt.server.oauth.custom.responseHeader is "true", an
	 * X-OAuth-Error header carries errDesc, or err when errDesc is null.
	 */
	public static OpenIDRedirectionException createException (Throwable cause, String statusCode, String reason, String err, String errDesc, String errURI) {
		OpenIDRedirectionException redirEx = null;

		if (cause == null) {
			redirEx = new OpenIDRedirectionException (errDesc);
		} else {
			redirEx = new OpenIDRedirectionException (cause);
		}
		if (statusCode == null) {
			statusCode = "401";
		}

		redirEx.setStatusCode(statusCode);
		redirEx.setReasonPhrase(reason);
		redirEx.setBody(buildErrorBody(err, errDesc, errURI));
		redirEx.setContentType(FORM_URLENCODED);
		
		// Set the headers in the exception
		ArrayList<String[]> hdrs = new ArrayList<String[]>();
		if ("401".equals(statusCode)) {
			hdrs.add(new String[]{"Set-Cookie", "ssnid=; path=/; HttpOnly"});
		}
		if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
			hdrs.add(new String[]{"X-OAuth-Error", errDesc==null ? err : errDesc});
		}
		
		// Headers are passed as name/value pairs, so each row has exactly two entries.
		String[][] hdrArray = new String[hdrs.size()][2];
		hdrs.toArray(hdrArray);
		redirEx.setHeaders(hdrArray);

		return redirEx;
	}


	public static OpenIDRedirectionException createException (String statusCode, String reason, String err, String errDesc, String errURI) {
		return createException ((Throwable)null, statusCode, reason, err, errDesc, errURI);
	}


	/**
	 * Builds the form-style error body without encoding; for example, "invalid_grant" with
	 * description "bad code" and no URI gives "error=invalid_grant&error_description=bad code".
	 */
	public static String buildErrorBody (String error, String errDesc, String errURI) {
		StringBuilder body = new StringBuilder("error=");
		body.append(error);
		if (errDesc != null) {
			body.append('&').append("error_description=").append(errDesc);
		}
		if (errURI != null) {
			body.append('&').append("error_uri=").append(errURI);
		}

		return body.toString();
	}
}
