package com.wm.app.b2b.server.scheduler;

/**
 * This class is the parent class for most database types.
 */

class DBCommonType extends DBType {

    /**
     * Passes the database name straight to DBType.
     */
    public DBCommonType(String name) {
        super(name);
    }
}
