package com.wm.security.auth;

/**
 * What a client presents to authenticate (a name and password, a certificate chain, ...). Its
 * type is the mechanism name of the Module that can check it.
 */
public interface Token {

	/** The mechanism name of the Module that processes this token. */
	String getType();
}
