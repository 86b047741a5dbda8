package com.wm.app.b2b.server.util.security;

import com.wm.util.Config;

import java.util.Locale;

/**
 * Which security events the security audit log takes: per event type (AUTHENTICATION,
 * AUTHORIZATION, PORTS...), watt.server.audit.security.&lt;type&gt; lists the results logged
 * ("SUCCESS", "FAILURE", both separated by a comma, or "none"); a type without a setting logs
 * both. watt.server.audit.security.auditOnStartup says whether events before the server is up
 * are logged.
 */
public class SecurityEventConf {

    static final String PREFIX = "watt.server.audit.security.";

    private static final SecurityEventConf gInstance = new SecurityEventConf();

    private SecurityEventConf() {
    }

    public static SecurityEventConf getInstance() {
        return gInstance;
    }

    /** "true" or "false". */
    public String getAuditOnStartup() {
        String v = Config.getProperty("false", PREFIX + "auditOnStartup");
        // Any value but "true" in any case, such as "yes", gives "false".
        return v.trim().equalsIgnoreCase("true") ? "true" : "false";
    }

    public boolean isEventAllowed(String type, String result) {
        // An event without a type is always logged.
        if (type == null)
            return true;
        String v = Config.getProperty(null, PREFIX + type);
        if (v == null || v.trim().length() == 0)
            return true;
        v = v.toUpperCase(Locale.ENGLISH);
        // "none" in any case turns off every result of the type.
        if (v.trim().equals("NONE"))
            return false;
        // Matched as a substring in upper case, so "success,failure" logs both and "Failure" logs
        // only FAILURE; a null result is always allowed.
        return result == null || v.indexOf(result.toUpperCase(Locale.ENGLISH)) >= 0;
    }
}
