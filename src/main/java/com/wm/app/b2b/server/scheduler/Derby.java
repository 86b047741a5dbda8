package com.wm.app.b2b.server.scheduler;

/**
 * This class contains database specific features
 * for Derby.
 */

public class Derby extends DBCommonType {

    /**
     * Default database type, used for factory code 0.
     */
    public Derby() {
        super("derby");
    }
}
