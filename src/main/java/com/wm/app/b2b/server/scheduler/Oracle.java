package com.wm.app.b2b.server.scheduler;

/**
 * This class contains database specific features
 * for Oracle.
 */
public class Oracle extends DBCommonType {

    /**
     * Used for both factory codes 1 and 3.
     */
    public Oracle() {
        super("oracle");
    }
}
