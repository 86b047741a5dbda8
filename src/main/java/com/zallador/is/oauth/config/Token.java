package com.zallador.is.oauth.config;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.util.text.Strings;

import java.util.AbstractMap;

/**
 * A class to represent a OAuth 2.0 Access Token.
 */
public class Token extends ConfigBase {

	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;

	// ----------------------------------------------------------------------------
	// Constants / static
	// ----------------------------------------------------------------------------

	/** The table that holds token data in the OAuth database */
	public static final String TOKEN_TABLE = "IS_OAUTH_TOKEN";
	
	/** The names of columns in the table that holds token data in the OAuth database */
	public static String[] TOKEN_COLUMNS = {
		"TOKEN_ID",
		"CLIENT_ID",
		"OWNER_ID",
		"GRANT_TYPE",
		"AUTH_CODE",
		"TOKEN_TYPE",
		"ACCESSTOKEN_ID",
		"REFRESHTOKEN_ID"
	};
	
	/** The table that holds scope data of a token data in the OAuth database */
	public static final String TOKEN_SCOPE_TABLE = "IS_OAUTH_TOKEN_SCOPE";
	
	/** The names of columns in the table that holds scope data of a token data in the OAuth database */
	public static String[] TOKEN_SCOPE_COLUMNS = {
		"TOKEN_ID",
		"SCOPE_NAME"
	};

	// ----------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------

	private String   token_id;
	private String   client_id;
	private String[] scopes;
	private String   owner_id;
	private String   grant_type;
	private String   auth_code;
	private String   token_type;
	private String   access_token_id;
	private String   refresh_token_id;
	
	/** Whether a database update is pending for this token */
	private boolean dbUpdatePending = false;
	
	// ----------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public Token() {
		super();
	}
	
	/**
	 * Constructor. Map is used to store configuration details.
	 */
	public Token(AbstractMap<String, Object> map) {
		super();
		
		this.setMap(map);
	}

	
	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	public String getTokenId() {
		return this.token_id;
	}

	public void setTokenId(String tokenId) {
		this.token_id = tokenId;
	}
	
	public String getClientId() {
		return client_id;
	}

	public void setClientId(String clientId) {
		this.client_id = clientId;
	}

	/**
	 * Returns the list of scope as a String array
	 * 
	 * @return String[] 		Scope list
	 */
	public String[] getScopes() {
		return this.scopes;
	}
	
	/**
	 * Sets the list of scope
	 * 
	 * @param scope 		Scope list
	 */
	public void setScopes(String[] scope) {
		this.scopes = scope;
	}

	/**
	 * @return String
	 */
	public String getOwnerId() {
		return this.owner_id;
	}

	/**
	 * @param username
	 */
	public void setOwnerId(String username) {
		this.owner_id = username;
	}


	/**
	 * Sets the grant type
	 */
	public void setGrantType(String grantType) {
		this.grant_type = grantType;
	}

	/**
	 * Returns the grant type
	 * @return String
	 */
	public String getGrantType() {
		return this.grant_type;
	}

	/**
	 * Sets the authorization code
	 * @param auth_code
	 */
	public void setAuthCode(String auth_code) {
		this.auth_code = auth_code;
	}

	/**
	 * Returns the authorization code
	 *
	 * @return String authorization code
	 */
	public String getAuthCode() {
		return this.auth_code;
	}

	/**
	 * Sets the token type
	 * @param tokenType
	 */
	public void setTokenType(String tokenType) {
		this.token_type = tokenType;
	}

	/**
	 * Returns the token type
	 * @return String
	 */
	public String getTokenType() {
		return this.token_type;
	}

	/** 
	 * Returns the access token ID
	 *
	 * @return String access token ID
	 */
	public String getAccessTokenId() {
		return this.access_token_id;
	}

	/** 
	 * Sets the access token ID
	 *
	 * @param accessTokenId The access token ID
	 */
	public void setAccessTokenId(String accessTokenId) {
		this.access_token_id = accessTokenId;
	}

	/** 
	 * Sets the refresh token ID
	 *
	 * @param refreshTokenId The refresh token ID
	 */
	public void setRefreshTokenId(String refreshTokenId) {
		this.refresh_token_id = refreshTokenId;
	}

	/** 
	 * Returns the refresh token ID
	 *
	 * @return String refresh Token ID
	 */
	public String getRefreshTokenId() {
		return this.refresh_token_id;
	}

	@Override
	public void setMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}
		
		// A null map is skipped above; otherwise missing keys set their field to null.
		setTokenId(   (String)map.get("token_id"));
		setClientId(  (String)map.get("client_id"));
		
		String[] scopes = null;
		
		// A non-empty "scope" string wins over the "scopes" array; only when "scope" is null or
		// empty is the array used.
		String scope = (String)map.get("scope");
		if (!Strings.isEmpty(scope)) {
			// Only '+' after the first character triggers URL decoding, so "a+b" becomes "a b" but
			// a leading '+' is left as is.
			if (scope.indexOf('+') > 0) {
				scope = OAuthUtil.decodeUrlUTF8(scope);
			}
			
			// Split on single spaces: "a  b" yields an empty middle element, and a trailing space
			// is dropped by split.
			scopes = scope.split(" ");
		}
		if (scopes == null) {
			scopes = (String[]) map.get("scopes");
		}
		setScopes(scopes);
		
		setOwnerId(   (String)map.get("owner_id"));
		setGrantType( (String)map.get("grant_type"));
		setAuthCode(  (String)map.get("auth_code"));
		setTokenType( (String)map.get("token_type"));
		
		// Either key name is accepted for each id; the "_id" form wins when both are present.
		String accessTokenId = (String) map.get("access_token_id");
		if (accessTokenId == null) {
			accessTokenId = (String) map.get("access_token");
		}
		setAccessTokenId(accessTokenId);
		
		String refreshTokenId = (String) map.get("refresh_token_id");
		if (refreshTokenId == null) {
			refreshTokenId = (String) map.get("refresh_token");
		}
		setRefreshTokenId(refreshTokenId);
	}
	
	@Override
	public void getAsMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}

		map.put("token_id",					getTokenId());
		map.put("client_id",				getClientId());
		// Scopes are always written as the "scopes" array, never as the space-joined "scope"
		// string setMap also accepts.
		map.put("scopes",					getScopes());
		map.put("owner_id",					getOwnerId());
		map.put("grant_type",				getGrantType());
		map.put("auth_code",				getAuthCode());
		map.put("token_type",				getTokenType());
		map.put("access_token_id",			getAccessTokenId());
		map.put("refresh_token_id",			getRefreshTokenId());
	}

	/**
	 * Set whether a database update is pending.
	 * @param dbUpdatePending Whether a database update is pending
	 */
	public void setDbUpdatePending(boolean dbUpdatePending) {
		// Kept apart from ConfigBase's update flag and not written by getAsMap or read by setMap.
		this.dbUpdatePending = dbUpdatePending;
	}

	/**
	 * Determine whether a database update is pending.
	 * @return Whether a database update is pending
	 */
	public boolean isDbUpdatePending() {
		return dbUpdatePending;
	}
}
