package com.wm.app.b2b.server.jca;

/**
 * Provides a name that can be used when logging.
 *
 */
public interface LogDescriptor {
    /**
     * Name to use for this object in log messages.
     */
    public String getLoggableName();
}
