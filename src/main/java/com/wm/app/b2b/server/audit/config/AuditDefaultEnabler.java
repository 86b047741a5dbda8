package com.wm.app.b2b.server.audit.config;

/**
 * Allow the providing of a default value in code for an AuditEnabler.
 */
public class AuditDefaultEnabler implements AuditEnabler {

    private boolean defaultValue;

    public AuditDefaultEnabler(boolean val) {
        defaultValue = val;
    }

    @Override
    public boolean isEnabled() {
        return defaultValue;
    }

    /**
     * The value fixed at construction always wins, so calling this has no effect on isEnabled.
     */
    @Override
    public void setEnabled(boolean enable) {
        // the value is fixed at construction; changes are ignored
    }

}
