/*
 * Property keys and default values for MTOM streaming and SOAP fault settings; the MTOM keys share
 * one prefix, so the enable key is "watt.server.SOAP.MTOMStreaming.enable".
 */
package com.wm.app.b2b.server.wss;

import java.io.File;

public class WSConstants {

    public static String MTOM_STREAMING_KEY_PREFIX = "watt.server.SOAP.MTOMStreaming.";

    public static String MTOM_STREAMING_ENABLE_KEY = MTOM_STREAMING_KEY_PREFIX + "enable";
    public static String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";

    public static String MTOM_STREAMING_CACHEDFILES_LOCATION_KEY = MTOM_STREAMING_KEY_PREFIX + "cachedFiles.location";
    /**
     * Relative path joined with the platform separator, e.g. temp/mtom/cachedfiles on Unix-like
     * systems.
     */
    public static String MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE = "temp" + File.separator + "mtom" + File.separator + "cachedfiles";

    public static String MTOM_STREAMING_THRESHOLD_KEY = MTOM_STREAMING_KEY_PREFIX + "threshold";
    public static String MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE = "4000";

    /**
     * Unlike the keys above, this one has no prefix.
     */
    public static String MTOM_STREAMING_CACHED_FILES_KEY = "mtomCachedFiles";

    public static String HIDE_EPR_HOSTINFAULT = "watt.server.SOAP.hideEPRHostInFault";
}
