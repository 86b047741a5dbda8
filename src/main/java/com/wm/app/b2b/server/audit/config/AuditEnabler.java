package com.wm.app.b2b.server.audit.config;

/**
 * Enable or disable (turn on or off) auditing for a particular case.
 */
public interface AuditEnabler {

    /**
     * Report whether auditing is enabled for this instance.
     *
     * @return whether auditing is enabled for this instance
     */
    boolean isEnabled();

    /**
     * Turn on or off auditing for this instance.
     *
     * @param enable whether auditing should be enabled
     */
    void setEnabled(boolean enable);

}
