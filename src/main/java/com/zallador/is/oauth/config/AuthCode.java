package com.zallador.is.oauth.config;

import java.util.AbstractMap;

/**
 * A class to represent a OAuth 2.0 authorization code: what the client asked for when the
 * resource owner approved it, kept until the client exchanges the code for tokens.
 */
public class AuthCode extends ConfigBase {

	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;

	/**
	 * Has no getter; it is read only through getAsMap.
	 */
	private String auth_code;
	private String client_id;
	private String redirect_uri;
	private String scope;
	private String resource_owner;

	/**
	 * Constructor. The map holds the authorization request: client_id, redirect_uri and scope.
	 */
	public AuthCode(AbstractMap<String, Object> map) {
		super();
		this.setMap(map);
	}

	public void setAuthCode(String authCode) {
		this.auth_code = authCode;
	}

	public String getClientId() {
		return client_id;
	}

	public void setClientId(String clientId) {
		this.client_id = clientId;
	}

	/** The redirection URI of the authorization request; null when the request named none. */
	public String getRedirectUri() {
		return redirect_uri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirect_uri = redirectUri;
	}

	/** The scope the resource owner approved, as the request gave it. */
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/** The name of the user who approved the request. */
	public String getResourceOwner() {
		return resource_owner;
	}

	public void setResourceOwner(String resourceOwner) {
		this.resource_owner = resourceOwner;
	}

	@Override
	public void setMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}
		// "auth_code" wins over "code". Either may be any object and is kept as its text.
		Object code = map.get("auth_code");
		if (code == null) {
			code = map.get("code");
		}
		setAuthCode(code == null ? null : code.toString());
		// A missing key sets the field to null, replacing any earlier value.
		setClientId(string(map.get("client_id")));
		setRedirectUri(string(map.get("redirect_uri")));
		setScope(string(map.get("scope")));
		// Unlike the fields above, the owner is only set when present, so a map without it keeps
		// the owner already set.
		Object owner = map.get("resource_owner");
		if (owner != null) {
			setResourceOwner(owner.toString());
		}
	}

	private static String string(Object o) {
		return o == null ? null : o.toString();
	}

	@Override
	public void getAsMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}
		map.put("auth_code",      auth_code);
		map.put("client_id",      getClientId());
		map.put("redirect_uri",   getRedirectUri());
		map.put("scope",          getScope());
		map.put("resource_owner", getResourceOwner());
	}
}
