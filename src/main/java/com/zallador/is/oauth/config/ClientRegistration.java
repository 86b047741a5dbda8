package com.zallador.is.oauth.config;

import com.zallador.is.oauth.OAuthUtil;

import java.util.AbstractMap;

/**
 * Represents a client registration.
 */
public class ClientRegistration extends ConfigBase {
	
	//----------------------------------------------------------------------------
	// Enumarations, constants, fields
	//----------------------------------------------------------------------------
	
	/** Value used to store client type (public) in OAuth database */
    public static final String TYPE_PUBLIC       = "public";
    
	/** Value used to store client type (confidential) in OAuth database */
	public static final String TYPE_CONFIDENTIAL = "confidential";
	
	/** The table that holds client registration data in OAuth database */
	public static final String CLIENT_REG_TABLE = "IS_OAUTH_CLIENTS";
	
	/** The names of columns in the table that holds client registration data in OAuth database */
	public static String[] CLIENT_REG_COLUMNS = {
		"CLIENT_ID",
		"APPL_NAME",
		"APPL_VERSION",
		"CLIENT_TYPE",
		"TOKEN_LIFETIME",
		"TOKEN_REFRESH_LIMIT",
		"CLIENT_SECRET",
		"ENABLED",
		"NOTES",
		"APPROVAL_PG_TITLE",
		"APPROVAL_PG_HEADING",
		"APPROVAL_PG_LOGOFILE",
		"APPROVAL_PG_FOOTER",
		"APPROVAL_PG_FILENAME"
	};
	
	/** The table that holds the redirect uris of client registration data in OAuth database */
	public static final String CLIENT_REDIR_TABLE = "IS_OAUTH_CLIENT_REDIR";
	
	/** The names of columns in the table that holds the redirect uris of client registration data in OAuth database */
	public static String[] CLIENT_REDIR_COLUMNS = {
		"CLIENT_ID",
		"REDIRECT_URI"
	};
	
	/** The table that holds the scopes of a client registration data in OAuth database */
	public static final String CLIENT_SCOPE_TABLE = "IS_OAUTH_CLIENT_SCOPE";
	
	/** The names of columns in the table that holds the scopes of a client registration data in OAuth database */
	public static String[] CLIENT_SCOPE_COLUMNS = {
		"CLIENT_ID",
		"SCOPE_NAME"
	};
	
	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;
	
	private String client_id;
	private String name;
	private String version;
	private String type;
	
	private int     token_lifetime;
	private int     token_refresh_limit;
	private String	client_secret;

	private boolean enabled;
	private String  notes;

	private String[] redirect_uris;
	private String[] scopes;
	
	private String approvalpg_title;
	private String approvalpg_heading;
	private String approvalpg_logo_filename;
	private String approvalpg_footer;
	private String approvalpg_filename;
	
	//----------------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------------

	/**
	 * Constructor
	 */
	public ClientRegistration() {
		super();
	}

	/**
     * Constructor that uses an {@code AbstractMap<String, Object>} object as its input.
     * 
     * @param  map  {@code AbstractMap<String, Object>} containing details of the object
     */
    public ClientRegistration(AbstractMap<String, Object> map) {
        super();
        
        // The map constructor runs setMap after super() returns, so every field is filled from the
        // map; a null map leaves the defaults (nulls, zeros, disabled).
        setMap(map);
    }
    
    //----------------------------------------------------------------------------
	// Getters & setters
	//----------------------------------------------------------------------------
	
	/**
	 * Get this object's unique identifier.
	 * 
	 * @return Unique ID
	 */
	public String getClientId() {
		return this.client_id;
	}

	/**
	 * Set this object's unique identifier.
	 * 
	 * @param id  Unique ID
	 */
	public void setClientId(String id) {
		this.client_id = id;
	}

	/**
	 * Get client application name.
	 * 
	 * @return the client application name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Set client application name.
	 * 
	 * @param name the client application name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get client application version.
	 * 
	 * @return the client application version
	 */
	public String getVersion() {
		return this.version;
	}
	
	/**
	 * Set client application version.
	 * 
	 * @param version the client application version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Get the application type.
	 * 
	 * @return the application type (confidential or public)
	 */
	public String getType() {
		return this.type;
	}
	
	/**
	 * Get the application type (1=confidential, 2=public, 0=other).
	 * 
	 * @return the application type (1=confidential, 2=public, 0=other)
	 */
	public int getTypeAsInt() {
		// Comparison ignores case, so "Public" or "CONFIDENTIAL" still map to 2 or 1; a null or
		// unknown type gives 0.
		if (TYPE_CONFIDENTIAL.equalsIgnoreCase(type)) {
			return 1;
		} else if (TYPE_PUBLIC.equalsIgnoreCase(type)) {
			return 2;
		} else {
			return 0;
		}
	}
	
	/**
	 * Set the application type from a supplied int.
	 * 1=confidential, 2=public
	 * 
	 * @param typeInt the client type as an int
	 */
	public void setTypeFromInt(int typeInt) {
		// Inverse of getTypeAsInt for 1 and 2 only; 0 or any other value clears the type to null,
		// so a round trip of an unknown string does not keep it.
		if (typeInt == 1) {
			setType(TYPE_CONFIDENTIAL);
		} else if (typeInt == 2) {
			setType(TYPE_PUBLIC);
		} else {
			setType(null);
		}
	}
	
	/**
	 * Set the application type. Use constants ClientRegistration.TYPE_CONFIDENTIAL and
	 * ClientRegistration.TYPE_PUBLIC to set type.
	 * 
	 * @param type the application type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Set the token lifetime.
	 * 
	 * @param tokenLifetimeSeconds the token lifetime in seconds
	 */
	public void setTokenLifetime(int tokenLifetimeSeconds) {
		this.token_lifetime = tokenLifetimeSeconds;
	}

	/**
	 * Get the token lifetime.
	 *
	 * @return the token lifetime in seconds
	 */
	public int getTokenLifetime() {
		return this.token_lifetime;
	}

	/**
	 * Get the effective access token lifetime for this client, which
	 * is the client's own value except where that value is -2,
	 * when the global default value is returned.
	 *
	 * @return the access token lifetime in seconds
	 */
	public int getEffectiveTokenLifetime() {
		// -2 is the marker for "use the global default"; any other value, including 0 or
		// negatives, is returned unchanged as the lifetime in seconds.
		if (this.token_lifetime == -2) {
			return OAuthUtil.getGlobalAccessTokenLifetime();
		} else {
			return this.token_lifetime;
		}
	}

	/**
	 * Set limit of number of times a refresh token can be used.
	 * 
	 * @param  tokenRefreshLimit the limit of number of times a refresh token can be used
	 */
	public void setTokenRefreshLimit(int tokenRefreshLimit) {
		this.token_refresh_limit = tokenRefreshLimit;
	}

	/**
	 * Get limit of number of times a refresh token can be used.
	 * 
	 * @return the limit of number of times a refresh token can be used
	 */
	public int getTokenRefreshLimit() {
		return this.token_refresh_limit;
	}

	/**
	 * Get the redirection URIs.
	 * 
	 * @return the redirection URIs
	 */
	public String[] getRedirectURIs() {
		return redirect_uris;
	}

	/**
	 * Set the redirection URIs.
	 * 
	 * @param redirectURIs the redirection URIs
	 */
	public void setRedirectURIs(String[] redirectURIs) {
		this.redirect_uris = redirectURIs;
	}

	/**
	 * Get the scopes.
	 * 
	 * @return The scopes
	 */
	public String[] getScopes() {
		return scopes;
	}

	/**
	 * Set the scopes.
	 * 
	 * @param scopes the scopes
	 */
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	/**
	 * Get the notes.
	 * 
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Set the notes.
	 * 
	 * @param notes the notes
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/** 
	 * Retrieve the client secret associated with the integration server client
	 * registration
	 */ 
	public String getClientSecret() {
		return this.client_secret;
	}

	/**
	 * Sets the client secret to be stored in the database
	 */ 
	public void setClientSecret(String secret) {
		this.client_secret = secret;
	}

	/**
	 * Get the enabled flag.
	 * 
	 * @return the enabled flag
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Set the enabled flag.
	 * 
	 * @param enabled the enabled flag
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Get the enabled flag as an int (1=true, 0=false).
	 * 
	 * @return the integer equivalent of the enabled flag
	 */
	public int getEnabledAsInt() {
		if (enabled) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Set the enabled flag from an int (1=true, 0=false).
	 * Anything other than 1 will set it to false!
	 * 
	 * @param enabledInt the enabled flag as an int (1=true, 0=false)
	 */
	public void setEnabledFromInt(int enabledInt) {
		// Only exactly 1 means enabled; 2 or -1 give false, so this is not a general non-zero
		// test.
		if (enabledInt == 1) {
			enabled = true;
		} else {
			enabled = false;
		}
	}
	
	/**
	 * Get the custom approval page title.
	 * 
	 * @return Custom approval page title
	 */
	public String getApprovalPageTitle() {
		return this.approvalpg_title;
	}
	
	/**
	 * Set the custom approval page title.
	 * 
	 * @param approvalpgTitle Custom approval page title
	 */
	public void setApprovalPageTitle(String approvalpgTitle) {
		this.approvalpg_title = approvalpgTitle;
	}

	/**
	 * Get the custom approval page heading.
	 * 
	 * @return Custom approval page heading
	 */
	public String getApprovalPageHeading() {
		return approvalpg_heading;
	}
	
	/**
	 * Set the custom approval page heading.
	 * 
	 * @param approvalPageHeading Custom approval page heading
	 */
	public void setApprovalPageHeading(String approvalPageHeading) {
		this.approvalpg_heading = approvalPageHeading;
	}

	/**
	 * Get the custom approval page logo filename.
	 * 
	 * @return Custom approval page logo filename
	 */
	public String getApprovalPageLogoFilename() {
		return approvalpg_logo_filename;
	}
	
	/**
	 * Set the custom approval page logo filename.
	 * 
	 * @param approvalpgLogoFilename Custom approval page logo filename
	 */
	public void setApprovalPageLogoFilename(String approvalpgLogoFilename) {
		this.approvalpg_logo_filename = approvalpgLogoFilename;
	}

	/**
	 * Get the custom approval page footer.
	 * 
	 * @return Custom approval page footer
	 */
	public String getApprovalPageFooter() {
		return approvalpg_footer;
	}
	
	/**
	 * Set the custom approval page footer.
	 * 
	 * @param approvalpgFooter Custom approval page footer
	 */
	public void setApprovalPageFooter(String approvalpgFooter) {
		this.approvalpg_footer = approvalpgFooter;
	}

	/**
	 * Get the custom approval page filename.
	 * 
	 * @return Custom approval page filename
	 */
	public String getApprovalPageFilename() {
		return approvalpg_filename;
	}

	/**
	 * Set the custom approval page filename.
	 * 
	 * @param approvalpgFilename Custom approval page filename
	 */
	public void setApprovalPageFilename(String approvalpgFilename) {
		this.approvalpg_filename = approvalpgFilename;
	}

	/**
	 * Set client registration object fields from supplied {@code AbstractMap<String, Object>}.
	 * 
	 * @param  map  Map containing registration information
	 */
	@Override
	public void setMap(AbstractMap<String, Object> map) {
		
		// A null map is ignored and leaves all current fields as they were.
		if (map == null) {
			return;
		}
		
		// Every key except client_secret and enabled overwrites its field, so a missing key sets
		// that field to null or 0 rather than keeping the old value.
		this.setClientId(     (String)map.get("client_id"));
		this.setName(         (String)map.get("name"));
		this.setVersion(      (String)map.get("version"));
		this.setType(         (String)map.get("type"));
		// Lifetime and refresh limit may arrive as String or Integer; see getIntValue for how null
		// and other types are handled.
		this.setTokenLifetime(getIntValue( map.get("token_lifetime")));
		this.setTokenRefreshLimit(        getIntValue( map.get("token_refresh_limit")));
		this.setRedirectURIs( (String[])map.get("redirect_uris"));
		this.setScopes(       (String[])map.get("scopes"));
		this.setNotes(        (String)map.get("notes"));

		// The secret is only overwritten when the key is present, so a map without it keeps a
		// secret already set on this object.
		String clientSecret = (String)map.get("client_secret");
		if (clientSecret != null) {
			this.setClientSecret(clientSecret);
		}
		
		// Accepts "true" in any case or "1"; anything else, including a missing key, disables the
		// client. The value must be a String or the cast fails.
		String enabled = (String)map.get("enabled");
		if("true".equalsIgnoreCase(enabled) || "1".equals(enabled)) {
			this.setEnabled(true);
		}
		else {
			this.setEnabled(false);
		}
		
		this.setApprovalPageTitle(          (String)map.get("approvalpg_title"));
		this.setApprovalPageHeading(        (String)map.get("approvalpg_heading"));
		this.setApprovalPageLogoFilename(   (String)map.get("approvalpg_logo_filename"));
		this.setApprovalPageFooter(         (String)map.get("approvalpg_footer"));
		this.setApprovalPageFilename(       (String)map.get("approvalpg_filename"));
	}
	
	/**
	 * Null becomes 0. A String must be a plain integer or parseInt throws NumberFormatException,
	 * e.g. "3600" gives 3600 but "3600s" throws; any other non-Integer type throws
	 * ClassCastException.
	 */
	private int getIntValue(Object value) {
		if (value == null) {
			return 0;
		}
		else if (value instanceof String) {
			return Integer.parseInt((String)value);
		}
		else {
			return ((Integer)value).intValue();
		}
	}
	
	/**
	 * Writes numbers as Strings and enabled as "true"/"false", forms that setMap reads back, so
	 * getAsMap then setMap restores the same values.
	 */
	@Override
	public void getAsMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}

		map.put("client_id",					getClientId());
		map.put("name",							getName());
		map.put("version",						getVersion());
		map.put("type",							getType());
		map.put("token_lifetime",				String.valueOf(getTokenLifetime()));
		map.put("token_refresh_limit",			String.valueOf(getTokenRefreshLimit()));
		map.put("redirect_uris",				getRedirectURIs());
		map.put("scopes",						getScopes());
		map.put("notes",						getNotes());
		map.put("enabled",						(isEnabled() ? "true" : "false"));

		map.put("approvalpg_title",				getApprovalPageTitle());
		map.put("approvalpg_heading",			getApprovalPageHeading());
		map.put("approvalpg_logo_filename",		getApprovalPageLogoFilename());
		map.put("approvalpg_footer",			getApprovalPageFooter());
		map.put("approvalpg_filename",			getApprovalPageFilename());

		// The secret key is only added when set, matching setMap which leaves the secret alone
		// when the key is absent.
		if (getClientSecret() != null) {
			map.put("client_secret",			getClientSecret());
		}
	}

	@Override
	public String toString() {
		// Only name, version, type and id are printed; the secret and other fields stay out of the
		// text.
		StringBuffer sb = new StringBuffer();
		sb.append("{name=");
		sb.append(getName());
		sb.append(", ver=");
		sb.append(getVersion());
		sb.append(", type=");
		sb.append(getType());
		sb.append(", id=");
		sb.append(getClientId());
		sb.append('}');
		
		return sb.toString();
	}

	/**
	 * A null or empty scope list allows nothing. Matching is exact and case-sensitive; a null
	 * scope argument throws NullPointerException when scopes is non-empty.
	 */
	public boolean isScopeAllowed(String scope) {
		if (scopes == null || scopes.length==0) {
			return false;
		}

		for (String clientscope: scopes) {
			if (scope.equals(clientscope)) {
				return true;
			}
		}

		return false;
	}
}
