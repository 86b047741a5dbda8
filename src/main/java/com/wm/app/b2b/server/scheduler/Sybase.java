package com.wm.app.b2b.server.scheduler;

/**
 * This class contains database specific features
 * for Sybase; it uses the common statements.
 */
public class Sybase extends DBCommonType {

    /**
     * Sybase adds no statements of its own; everything comes from DBCommonType under the type name
     * "sybase".
     */
    public Sybase() {
        super("sybase");
    }
}
