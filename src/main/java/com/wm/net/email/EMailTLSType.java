package com.wm.net.email;

/**
 * How a mail connection uses TLS: None (plain), Explicit (the session is switched to TLS with
 * STARTTLS) or Implicit (TLS from the start, on the secure port).
 */
public enum EMailTLSType {
	None,
	Explicit,
	Implicit
}
