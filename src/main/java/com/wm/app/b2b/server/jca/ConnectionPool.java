package com.wm.app.b2b.server.jca;

import com.wm.data.IData;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * Connection Pool interface definition.
 *
 */
public interface ConnectionPool {

   // Define the valid pool states
    static final int POOL_STARTING = 0;
    /**
     * State codes returned by getState(); callers compare against these values, so the numbers
     * must stay stable.
     */
    static final int POOL_ENABLED = 1; 
    static final int POOL_STOPPING = 2;
    static final int POOL_DISABLED = 3;
    /**
     * Still enabled, but connections to the resource are failing; see getLastErrorOccurred().
     */
    static final int POOL_ENABLED_CONNECTION_ERRORS = 4;
    static final int POOL_ENABLED_RESET = 5;

    /**
     * Stops the pool.
     *
     * @param force whether to force the pool to close.
     *
     * @throws ResourceException If there is an error closing the connection pool 
     * and free its resources.
     */
    void close(boolean force) throws ResourceException;

    /**
     * Release the physical connection back to the available resource pool and 
     * attempt to destroy the its handle.  If the physical connection 
     * is no longer active, attempt to clean it up instead.
     *
     * @param mc the connection to the resource manager.
     * @param connHandle whether the connection handle is involved in the release.
     * @param error whether the connection is released due to an error.
     *
     * @throws ResourceException If there is an error releasing the connection.
     */
     void releaseConnection(ManagedConnection mc,
                            boolean connHandle,
                            boolean error)
                            throws ResourceException;

    /**
     * Get a connection from the pool that matches the Subject and 
     * ConnectionRequestInfo.  If there is no match, or no available 
     * connections, either create a new connection or return null.
     *
     * @param subject Caller's security information
     * @param cxRequestInfo Information that is used by the ManagedConnectionFactory
     * to match and create a ManagedConnection
     *
     * @return a ManagedConnection that can be used in an application.
     *
     * @throws ResourceException If there is an error retrieving a connection.
     */
    ManagedConnection getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) 
                                    throws ResourceException;

    /**
     * Remove any physical connections from the pool if complying to the queue
     * engine's cleanup rules.
     *
     * @param mc the connection to the resource manager.
     * @param error whether the connection is released due to an error.
     *
     * @throws ResourceException If there is an error releasing the connection.
     */
     void releaseConnection(ManagedConnection mc,
                            boolean error)
                            throws ResourceException;

    /**
     * Reset a specified physical connection that originates from this pool, as well
     * as all of its resources.
     *
     * @param mc ManagedConnection object to reset.
     */
    void resetPool(ManagedConnection mc);

    /**
     * Removes a specified physical connection from the pool, free its resources
     * and then disconnect it from the resources.
     *
     * @param mc ManagedConnection object to remove.
     */
    void invalidateConnection(ManagedConnection mc);

    /**
     * Returns the number of busy connections in the pool.
     *
     * @return Number of busy connections in the pool.
     */
    int getBusyConnections();

    /**
     * Returns the number of available or free connections in the pool.
     *
     * @return Number of available or free connections in the pool.
     */
    int getAvailConnections();

    /**
     * Returns the total number of active connections in the pool.
     *
     * @return Total number of active connections in the pool.
     */
    int getTotalConnections();

    /**
     * Returns the current state of the pool lifecycle
     *
     */
    int getState();

    /**
	 * Returns the current state of the connection.
     */
    int queryConnectionState();

    /**
	 * When non-zero, the pool is experiencing a resource connection loss.
	 */
    long getLastErrorOccurred();

    /**
     * Returns the number of hits(times an active connection was reused).
     */
    long getHits();

    /**
     * Returns the number of misses(times a new connection had to be established).
     */
    long getMisses();

    /**
     * Returns an IData object containing the various pool metrics.
     */
    IData getStats();

    /**
     * Returns an IData array containing interrupted connection 
     * threads using the following format:
     *
     * <pre>
     *   STRING   threadId = thread.getId()
     *   STRING   threadName = thread.getName()
     *   BOOL     isAlive = thread.isAlive()
     * </pre>
     */
    IData[] getInterruptedThreadStats();

}
