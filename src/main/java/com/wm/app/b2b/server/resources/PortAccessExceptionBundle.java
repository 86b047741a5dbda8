/*
 * Holds one "Access Denied" message under key "9101". It shares component "S" and facility 84 with
 * AccessExceptionBundle, but its key differs from that bundle's ACCESS_DENY ("9004").
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class PortAccessExceptionBundle extends B2BListResourceBundle {
    public static final String ACCESS_DENY = String.valueOf(9101); 
    
    
    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 84;
}

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
    { ACCESS_DENY, "Access Denied" }
    };
}
