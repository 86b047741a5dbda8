package com.wm.app.b2b.server.auth.saml;

public class ISTrustException extends Exception {
}
