/*
 * Decides whether auditing is on from a named server property, and reports the global audit level
 * from watt.server.auditLog, limited to perSvc, brief or verbose.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.util.Config;

import java.util.ArrayList;
import java.util.List;

public class AuditLevelProvider implements AuditEnabler {
    private String propertyName;
    private boolean defaultValue;

    private static String AUDIT_LEVEL_PROP = "watt.server.auditLog";
    private static List<String> levels = new ArrayList<String>(3);
    static {
        levels.add("perSvc");
        levels.add("brief");
        levels.add("verbose");
    }

    public AuditLevelProvider(String name) {
        this(name, true);
    }

    public AuditLevelProvider(String name, boolean val) {
        propertyName = name;
        defaultValue = val;
    }
    
    public static String getLevel() {
    	String retVal = Config.getProperty("perSvc", AUDIT_LEVEL_PROP);
    	// Any other value, for example "full", falls back to perSvc.
    	if (!levels.contains(retVal)) {
    		retVal = "perSvc";
    	}
    	
    	return retVal;
    }

    @Override
    public boolean isEnabled() {
        String val = Config.getProperty(propertyName);
        // A missing or blank property uses the constructor default, which is true for the
        // one-argument constructor; only the exact string "off" disables, so "OFF" or "false"
        // count as enabled.
        if (val == null || val.trim().length() == 0) {
        	//property does not exist, use default value
        	return defaultValue;
        } else if ("off".equals(val)) {
            return false;
        } else {
            //property have values like perSvc, verbose, brief; treat as on
            return true;
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // The state comes only from the property, so this method always throws.
        throw new UnsupportedOperationException();
    }
}
