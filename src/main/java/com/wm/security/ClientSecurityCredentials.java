package com.wm.security;

import java.io.Serializable;

/**
 * Names the client certificate that an outbound SSL connection presents: the alias of a
 * keystore of the server and the alias of the private key entry in it.
 */
public class ClientSecurityCredentials implements Serializable {

	/**
	 * The serialized form is just the two alias strings.
	 */
	private static final long serialVersionUID = 1L;

	private final String keystoreAlias;
	private final String keyAlias;

	/**
	 * Neither alias is checked; either may be null.
	 */
	public ClientSecurityCredentials(String keystoreAlias, String keyAlias) {
		this.keystoreAlias = keystoreAlias;
		this.keyAlias = keyAlias;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String toString() {
		return "ClientSecurityCredentials[keystore=" + keystoreAlias + ", key=" + keyAlias + "]";
	}
}
