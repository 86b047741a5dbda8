package com.wm.app.b2b.server.jca;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

/**
 * Automatically release a connection from a managed connection pool when a
 * lifecycle event occurs.
 *
 */
public class JCALifecycleListener implements LifecycleListener {
    private ConnectionPool connectionPool = null;
    private ManagedConnection connection = null;

    /**
     * Constructor
     */
    public JCALifecycleListener(ConnectionPool connectionPool,
                                ManagedConnection connection) {
        this.connectionPool = connectionPool;
        this.connection = connection;
    }

    /**
     * Release a connection from the connection pool when we receive a lifecycle event
     * of type 1, 2 or 3.
     */
    public void update(LifecycleEvent e) {
        // Event types 1, 2 and 3 all release the connection and differ only in what is logged; any
        // other type is ignored.
        if (e.getEventType() == 1) {
            // Release our managed connection back to the pool.
            JournalLogger.logDebug(5, 142);
            try {
                // A failed release is only logged and does not propagate out of update.
                releaseConnection(e.getMessage());
            } catch (ResourceException re) {
                // Log the error.
                JournalLogger.logDebug(9998, 142, re);
            }
        } else if (e.getEventType() == 2) {
            // Release our managed connection back to the pool.
            JournalLogger.logDebugPlus(6, 142);
            try {
                releaseConnection(e.getMessage());
            } catch (ResourceException re) {
                // Log the error.
                JournalLogger.logDebugPlus(9998, 142, re);
            }
        } else if (e.getEventType() == 3) {
            // Release our managed connection back to the pool.
            JournalLogger.logDebugPlus(17, 142);
            try {
                releaseConnection(e.getMessage());
            } catch (ResourceException re) {
                // Log the error.
                JournalLogger.logDebug(9998, 142, re);
            }
        }
    }


    /**
     * Release a connection from the connection pool.
     */
    protected void releaseConnection(String message) throws ResourceException {
        JournalLogger.logDebugPlus(10, 142);
        // The message argument is not used; the release always passes connHandle true and error
        // false.
        connectionPool.releaseConnection(connection, true, false);
    }

    /**
     * Return a string representation of the listener.
     */
     public String toString() {
         // Equal listeners give the same hash code because pool and connection together make up
         // both the string and equals.
         return connectionPool.toString() + connection.toString();
     }

     /**
      * Return the hashcode.
      */
      public int hashCode() {
          return toString().hashCode();
      }
    
      /**
       * Return true if this object matches the one received.
       */
       public boolean equals(Object obj) {
           if (!(obj instanceof JCALifecycleListener)) {
               return false;
           }
    
           JCALifecycleListener listener = (JCALifecycleListener)obj;
           return (connectionPool.equals(listener.connectionPool) &&
                   connection.equals(listener.connection));
       }
}
