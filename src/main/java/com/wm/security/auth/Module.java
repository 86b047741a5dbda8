package com.wm.security.auth;

/**
 * An authentication mechanism: checks the tokens of its type and tells whose they are.
 */
public interface Module {

	/** The name of the mechanism, the type of the tokens this module processes. */
	String getMechanism();

	/**
	 * Checks the token and returns the name of the user it authenticates, or null when it
	 * authenticates nobody.
	 */
	String processToken(Token token);
}
