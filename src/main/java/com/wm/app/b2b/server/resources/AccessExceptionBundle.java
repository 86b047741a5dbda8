/*
 * Supplies the message table for access and session errors. Each public constant is a numeric key
 * in text form, and getContents hands the key/message pairs to the B2BListResourceBundle base,
 * along with the product component and facility values returned by the two getters. Messages 9011
 * and 9012 carry positional placeholders that the caller must fill.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class AccessExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are decimal strings, so INVALID_CREDENTIALS is "9001"; the values run without gaps from
     * 9001 to 9014 and must stay unique within this bundle.
     */
    public static final String INVALID_CREDENTIALS = String.valueOf(9001);
    public static final String INVALID_SECURE_CREDENTIALS = String.valueOf(9002);
    public static final String NON_TRUSTED_CERT = String.valueOf(9003);
    public static final String ACCESS_DENY = String.valueOf(9004);
    public static final String INVALID_SESSION_ID = String.valueOf(9005);
    public static final String NOT_ACCEPT_REQS = String.valueOf(9006);
    public static final String SERVER_REACH_LIMIT = String.valueOf(9007);
    public static final String INTERNAL_SERVER_ERROR = String.valueOf(9008);
    public static final String INVALID_CSRF_TOKEN_REDIRECT = String.valueOf(9009);
    public static final String INVALID_CSRF_TOKEN_ERROR = String.valueOf(9010);
    public static final String BAD_IDPROVIDER_NAME = String.valueOf(9011);
    public static final String IDPROVIDER_MISSING = String.valueOf(9012);
    public static final String BAD_SESSION_ID = String.valueOf(9013);
    public static final String SESSION_EXPIRED = String.valueOf(9014);
    
    /**
     * Every bundle in this package returns the same component letter.
     */
    public String getProdComponent() {
        return "S";
    }

    /**
     * PortAccessExceptionBundle returns this same facility value, 84.
     */
    public int getFacility() {
        return 84;
}

    /**
     * Returns the static table itself, which is built once when the class loads.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a {key, message} pair. BAD_IDPROVIDER_NAME expects the port as {0} and the
     * provider name as {1}, and IDPROVIDER_MISSING expects only the port as {0}.
     */
    static final Object[][] contents = {
        { INVALID_CREDENTIALS, "Invalid credentials" },
        { INVALID_SECURE_CREDENTIALS, "Invalid SSL credentials" },
        { NON_TRUSTED_CERT, "Certificate not signed by trusted Certificate Authority" },
        { ACCESS_DENY, "Access Denied" },
        { INVALID_SESSION_ID, "Invalid Session ID or Session Expired" },
        { NOT_ACCEPT_REQS, "Server is not accepting new requests at this time" },
        { SERVER_REACH_LIMIT, "Server has reached client limit" },
        { INTERNAL_SERVER_ERROR, "Internal Server Error" },
        { INVALID_CSRF_TOKEN_REDIRECT, "Warning: CSRF secure token is not present in the request. If you still want to complete this request, click Continue." },
        { INVALID_CSRF_TOKEN_ERROR, "CSRF secure token is not present in the request." },
        { BAD_IDPROVIDER_NAME, "Port {0} is configured to used identity provider {1} but no provider by that name was found." },
        { IDPROVIDER_MISSING, "Third party authentication is required but no identity provider is configured for port {0}." },
        { BAD_SESSION_ID, "Invalid or expired session identifier." },
        { SESSION_EXPIRED, "Session has expired." }
    };
}
