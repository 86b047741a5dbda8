package com.zallador.is.oauth;

import javax.security.auth.login.LoginException;

/**
 * A login with an OAuth access token failed: the token is unknown, expired or outside its
 * scopes.
 */
public class OAuthLoginException extends LoginException {

	/**
	 * Fixed serial version, since LoginException is serializable through Throwable.
	 */
	private static final long serialVersionUID = 1L;

	public OAuthLoginException(String msg) {
		super(msg);
	}
}
