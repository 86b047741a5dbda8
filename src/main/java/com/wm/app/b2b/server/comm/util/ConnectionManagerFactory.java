/*
 * Creates ConnectionManager objects and keeps them in a static table by name. A reverse-mode
 * manager is registered under "REMOTE" when the class loads.
 */
package com.wm.app.b2b.server.comm.util;

import java.util.Hashtable;

/**
 * Factory class that produces ConnectionManager objects and keeps
 * them by name.
 */
public class ConnectionManagerFactory
{
    public static final int MODE_REVERSE = 1;
    public static final int MODE_FORWARD = 2;
    
    public final static String KEY_REMOTE = "REMOTE";
    
    protected static Hashtable _connMgrTable = new Hashtable(11);
    
    static {
        // reverse invoke mode
        com.wm.app.b2b.server.comm.util.ConnectionManager connMgr = new com.wm.app.b2b.server.comm.util.ConnectionManager(null, 1, 10, 10, 100, MODE_REVERSE);
        // This manager has null connection parameters, so it pools only connections handed to
        // addConnection.
        _connMgrTable.put(KEY_REMOTE, connMgr);
    }

    public static ConnectionManager createConnectionManager(String name, com.wm.driver.comm.b2b.WmConnectionParms cp, int min, int max, int interval, int threshold, int mode )
    {
        com.wm.app.b2b.server.comm.util.ConnectionManager connMgr = new com.wm.app.b2b.server.comm.util.ConnectionManager(cp, min, max, interval, threshold, mode );
        // A manager already stored under the same name is replaced and can no longer be looked up
        // here.
        _connMgrTable.put( name, connMgr );
        return connMgr;
    }

    public static ConnectionManager getConnectionManager(String name) 
    {
        // Returns null for a name that was never registered.
        return (com.wm.app.b2b.server.comm.util.ConnectionManager) _connMgrTable.get(name);
    }
}
