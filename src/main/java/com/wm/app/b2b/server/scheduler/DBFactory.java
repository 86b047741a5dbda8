package com.wm.app.b2b.server.scheduler;

/**
 * Basic factory for creating DBType objects based on
 * a numeric database type.
 */
public class DBFactory {

    public static DBType create(int loadAtStartup) {
        // Codes 1 and 3 both map to Oracle. Any code not listed returns null, so callers must
        // check for it.
        switch (loadAtStartup) {
            case 0:
                return new Derby();
            case 1:
                return new Oracle();
            case 2:
                return new SQLServer();
            case 3:
                return new Oracle();
            case 4:
                return new Sybase();
            default:
                return null;
        }
    }
}
