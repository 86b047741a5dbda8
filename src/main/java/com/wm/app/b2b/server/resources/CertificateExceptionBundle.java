/*
 * Holds two certificate error messages, keyed "9101" and "9102", under facility 9. CERT_USER_NULL
 * takes one argument, {0}, which is shown after "certificate :".
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class CertificateExceptionBundle extends B2BListResourceBundle {
    
    public static final String CERT_NAME_NULL = String.valueOf(9101);
    public static final String CERT_USER_NULL = String.valueOf(9102);
    
    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 9;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {CERT_NAME_NULL, "Certificate must have a subject or a alternative subject name extension"},
        {CERT_USER_NULL, "User does not exist for certificate : {0}."}
    };
}
