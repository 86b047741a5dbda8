/*
 * Pairs a managed connection with the pool it came from and the logger to use for it. The
 * constructor stores its arguments without null checks, so each getter returns exactly what the
 * caller passed in.
 */
package com.wm.app.b2b.server.jca;

import javax.resource.spi.ManagedConnection;

/**
 * This class allocates an outbound managed connection from a managed 
 * connection pool.
 *
 */
class AllocManagedConnection {

    ManagedConnection _mc;
    ConnectionPool _pool;
    WmConnectionLogger _logger;

    public AllocManagedConnection(ManagedConnection mc,
                                  ConnectionPool pool,
                                  WmConnectionLogger logger) {
           _mc = mc;
           _pool = pool;
           _logger = logger;
    }

    public ManagedConnection getManagedConnection() {
        return _mc;
    }

    public ConnectionPool getPool() {
        return _pool;
    }

    public WmConnectionLogger getLogger() {
        return _logger;
    }
}
