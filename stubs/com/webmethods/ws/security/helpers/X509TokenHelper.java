package com.webmethods.ws.security.helpers;

/**
 * Stand-in for the WS-Security library's X.509 token helper: the operations for which a
 * certificate is looked up.
 */
public interface X509TokenHelper {

	/** An operation that uses an X.509 certificate. */
	final class Operation {
		private final String name;

		private Operation(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/** Verifying the signature of a received message. */
	Operation VERIFY = new Operation("verify");

	/** Authenticating the sender of a received message by its certificate. */
	Operation AUTH_IN = new Operation("authIn");
}
