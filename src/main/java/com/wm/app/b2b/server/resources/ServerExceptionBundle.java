package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for failures of the server's own machinery (sessions, listeners, packages,
 * repository), under facility 86.
 */
public class ServerExceptionBundle extends B2BListResourceBundle {
    // ServerException message codes
    public static final String CANNOT_GET_SESSION               = String.valueOf(9001);
    /**
     * The codes run consecutively from 9001. SOAPExceptionBundle uses the same numbers, and only
     * the facility (86 here) tells the two apart.
     */
    public static final String SRV_NO_THREAD                    = String.valueOf(9002);
    public static final String REPO4_LOCAL_CFG_ERR              = String.valueOf(9003);
    public static final String NO_PKG_SPECIFIED                 = String.valueOf(9004);
    public static final String NO_PKGNAME_SPECIFIED             = String.valueOf(9005);
    public static final String NO_LISTENER_SPECIFIED            = String.valueOf(9006);
    public static final String NO_LISTENER_FACT_SPECIFIED       = String.valueOf(9007);
    public static final String LISTENER_FACT_REGED              = String.valueOf(9008);
    /**
     * 9009 to 9012 are the rules for the primary port: it belongs to WmRoot, is enabled, uses HTTP
     * or HTTPS, and is of type Regular.
     */
    public static final String PRIMARY_LISTENER_PKG_WMROOT      = String.valueOf(9009);
    public static final String PRIMARY_LISTENER_ENABLED         = String.valueOf(9010);
    public static final String PRIMARY_LISTENER_PROTOCOL        = String.valueOf(9011);
    public static final String PRIMARY_LISTENER_TYPE            = String.valueOf(9012);
    /**
     * Both partial-load messages take the package name as {0} and the element detail as {1}.
     */
    public static final String PKG_PARTIAL_LOAD_MISSING         = String.valueOf(9013);
    public static final String PKG_PARTIAL_LOAD_ALREADY_LOADED  = String.valueOf(9014);

    public String getProdComponent() {
        return "S";
    }

    /**
     * Facility 86 keeps these codes apart from the same numbers in facility 88.
     */
    public int getFacility(){ return 86; }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { CANNOT_GET_SESSION, "Cannot get the current session" },
        { SRV_NO_THREAD, "No server thread is available to run the request" },
        { REPO4_LOCAL_CFG_ERR, "Cannot read the local repository configuration" },
        { NO_PKG_SPECIFIED, "No package specified" },
        { NO_PKGNAME_SPECIFIED, "No package name specified" },
        { NO_LISTENER_SPECIFIED, "No listener specified" },
        { NO_LISTENER_FACT_SPECIFIED, "No listener factory specified" },
        { LISTENER_FACT_REGED, "Listener factory {0} is already registered by package {1}" },
        { PRIMARY_LISTENER_PKG_WMROOT, "The primary port must belong to package WmRoot" },
        { PRIMARY_LISTENER_ENABLED, "The primary port must be enabled" },
        { PRIMARY_LISTENER_PROTOCOL, "The primary port must use HTTP or HTTPS" },
        { PRIMARY_LISTENER_TYPE, "The primary port must be of type Regular" },
        { PKG_PARTIAL_LOAD_MISSING, "Package {0} was loaded partially; these elements are missing: {1}" },
        { PKG_PARTIAL_LOAD_ALREADY_LOADED, "Package {0} was loaded partially; element {1} is already loaded" }
    };
}
