/*
 * Holds one message, key "9101" under facility 13, whose {0} receives the coder type.
 * CertificateExceptionBundle also uses "9101", but each bundle keeps its own table.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class ContentHandlerExceptionBundle extends B2BListResourceBundle {
    
    public static final String NO_CODER_OBJECT = String.valueOf(9101);
    
    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 13;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {NO_CODER_OBJECT, "Coder object of type {0} is null."}
    };
}
