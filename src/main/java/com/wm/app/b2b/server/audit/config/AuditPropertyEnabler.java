/*
 * Turns auditing on or off through a named boolean server property, with a default (true for the
 * one-argument constructor) passed to Config.getBooleanProperty.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.util.Config;

public class AuditPropertyEnabler implements AuditEnabler {
    
    private String propertyName;
    
    private boolean defaultValue;

    public AuditPropertyEnabler(String name) {
        this(name, true);
    }
    
    public AuditPropertyEnabler(String name, boolean val) {
        propertyName = name;
        defaultValue = val;
    }
    
    @Override
    public boolean isEnabled() {
        return Config.getBooleanProperty(defaultValue, propertyName);
    }

    @Override
    public void setEnabled(boolean enable) {
        // Stores "true" or "false" under the same property name that isEnabled reads.
        Config.setProperty(propertyName, new Boolean(enable).toString());
    }

}
