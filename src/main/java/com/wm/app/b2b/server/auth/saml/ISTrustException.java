package com.wm.app.b2b.server.auth.saml;

import org.apache.rahas.TrustException;

/**
 * An error of the server's security token service, reported to the requester as a WS-Trust
 * "request failed" fault.
 */
public class ISTrustException extends TrustException {

    private static final long serialVersionUID = 1L;

    public ISTrustException(String message, Throwable cause) {
        // The message is the single argument of the request-failed text.
        super(REQUEST_FAILED, new Object[] { message }, cause);
    }

    public ISTrustException(Throwable cause) {
        // String.valueOf gives "null" for a null cause instead of throwing.
        super(REQUEST_FAILED, new Object[] { String.valueOf(cause) }, cause);
    }
}
