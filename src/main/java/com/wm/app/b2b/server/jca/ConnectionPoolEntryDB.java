package com.wm.app.b2b.server.jca;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * Bookkeeping for one pool. Every connection is in _connections and _allEntries; available ones
 * are also in _availableConnections (oldest first) and in the partition list for their request
 * info (newest first). All four must change together.
 */
class ConnectionPoolEntryDB {

    private final String _poolName;
    private HashSet _connections;
    private HashMap _allEntries;
    private Vector _availableConnections;
    private HashMap _partitions;

    public ConnectionPoolEntryDB(String poolName) {
        _poolName = poolName;
        reset();
    }
    
    /**
     * 
     * Add a new pool entry to the pool entry database.
     * 
     * 
     * @param subject
     * @param cri
     * @param connection
     * 
     */
    public void addPoolEntry(Subject subject,
                             ConnectionRequestInfo cri,
                             ManagedConnection connection) throws ResourceException {
        if (connection == null) {
            // A null connection is rejected before any collection is touched, so the database
            // stays consistent.
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }
        if (contains(connection)) {
            throw WmConnectionLogger.genResourceException(111, new String[] { _poolName });
        }

        PartitionKey key = new PartitionKey(cri);
        ConnectionEntry entry = new ConnectionEntry(key, connection);

        // The connection is recorded in three collections before the partition check; if that
        // check fails they keep the entry even though the method throws.
        _connections.add(connection);
        _allEntries.put(connection, entry);
        _availableConnections.add(connection);

        if (!addToPartion(key, connection)) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }
    }

    /**
     * Returns true if the connection is in the database.
     */
    public boolean contains(ManagedConnection connection) {
        return _connections.contains(connection);
    }

    /**
     * Get the list of available connections.
     * 
     * @param subject
     * @param cri
     * @return
     */
    public List getAvailableConnections(Subject subject,
                                        ConnectionRequestInfo cri) {
        PartitionKey key = new PartitionKey(cri);
        // The caller gets a copy, so changes to the returned list do not change the partition.
        List rval = (List) _partitions.get(key);
        if (rval == null) {
            return new Vector();
        }

        return new Vector(rval);
    }

    /**
     * Get the list of available connections.
     * 
     * @param maxCount
     * @param before
     * @return
     */
    public List getAvailableConnections(int maxCount, long before) {
        int lastReturn = 0;
        int listSize = getAvailableCount();

        // A maxCount below 1 or above the available count means all available connections; for
        // example, 0 with 7 available scans 7.
        if (maxCount < 1 || maxCount > listSize) {
            maxCount = listSize;
        }

        // If we are looking for connections touched before 'before' then
        // only yield those, up to max.
        // Otherwise return all available connections.
        //
        if (before > 0) {
            // The scan assumes _availableConnections is ordered by last touch, oldest first,
            // because markAvailable appends. It stops at the first recent entry, so only a leading
            // run is returned.
            for (int i = 0; i < maxCount; i++) {
                ConnectionEntry ce = (ConnectionEntry) _allEntries.get(_availableConnections.get(i));
                if (ce._lastTouched < before) {
                    lastReturn++;
                } else {
                    break;
                }
            }
        } else {
            // When before is 0 or less, maxCount is ignored and every available connection is
            // returned.
            lastReturn = listSize;
        }

        return new Vector(_availableConnections.subList(0, lastReturn));
    }

    /**
     * Returns a collection of all connections currently in the pool.
     * 
     * @return
     */
    public Collection getAllConnections() {
        return new HashSet(_connections);
    }

    /**
     * Returns the total number of entries in the pool.
     *
     * @return the total number of entries in the pool.
     */
    public int getEntryCount() {
        return _connections.size();
    }

    /**
     * Returns the number of available entries in the pool.
     *
     * @return the number of available entries in the pool.
     */
    public int getAvailableCount() {
        return _availableConnections.size();
    }

    /**
     * Returns the total number of partitions in the pool.
     * 
     * @return the number of partitions.
     */
    public int getPartitionCount() {
        return _partitions.size();
    }

    /**
     * Mark the connection as busy in the DB.
     * 
     * @param connection
     */
    public void markBusy(ManagedConnection connection) throws ResourceException {
        ConnectionEntry entry = (ConnectionEntry) _allEntries.get(connection);
        if (entry == null) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }
        if (!entry.isAvailable()) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }

        entry.setBusy();
        // A busy connection leaves both its partition and the available list, so it cannot be
        // handed out twice.
        removeFromPartion(entry.getPartitionKey(), connection);
        _availableConnections.remove(connection);
    }

    /**
     * Mark the connection as available in the DB.
     * 
     * @param connection
     * @throws ResourceException
     */
    public void markAvailable(ManagedConnection connection) throws ResourceException {
        ConnectionEntry entry = (ConnectionEntry) _allEntries.get(connection);
        if (entry == null) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }
        // Marking a connection available twice is an error, which keeps it from being listed
        // twice.
        if (entry.isAvailable()) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }

        entry.setAvailable();
        addToPartion(entry.getPartitionKey(), connection);
        _availableConnections.add(connection);
    }

    /**
     * Removes an available connection from the connection pool. Fails if the
     * connection is busy.
     */
    public void removePoolEntry(ManagedConnection connection) throws ResourceException {
        removePoolEntry(connection, false);
    }

    /**
     * Removes a connection from the connection pool whether or not it is busy.
     */
    public void removePoolEntryForced(ManagedConnection connection) throws ResourceException {
        removePoolEntry(connection, true);
    }

    /**
     * Removes a connection from the pool; unless forced, the connection must
     * be available.
     */
    private void removePoolEntry(ManagedConnection connection, boolean isForced) throws ResourceException {
        ConnectionEntry entry = (ConnectionEntry) _allEntries.get(connection);
        if (entry == null) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }
        // Only a forced removal may drop a busy connection.
        if (!isForced && !entry.isAvailable()) {
            throw WmConnectionLogger.genResourceException(112, new String[] { _poolName });
        }

        removeFromPartion(entry.getPartitionKey(), connection);
        _allEntries.remove(connection);
        _availableConnections.remove(connection);
        _connections.remove(connection);
    }
    
    /**
     * Reset/Destroy the database object.
     */
    void reset() {
        // New collections are created instead of clearing the old ones, so lists already handed
        // out are not changed.
        _connections = new HashSet();
        _allEntries = new HashMap();
        _availableConnections = new Vector();
        _partitions = new HashMap();
    }

    /**
     * Handle the addition of a connection to a partition.
     * 
     * @param key
     * @param connection
     */
    private boolean addToPartion(PartitionKey key, ManagedConnection connection) {
        LinkedList partitionConnections = (LinkedList) _partitions.get(key);
        if (partitionConnections == null) {
            partitionConnections = new LinkedList();
        }

        if (partitionConnections.contains(connection)) {
            return false;
        }

        // Added at the head, so the most recently released connection in a partition comes first.
        partitionConnections.addFirst(connection);
        // The put is needed because a newly created list is not yet in the map.
        _partitions.put(key, partitionConnections);

        return true;
    }

    /**
     * Handle removal of a connection to a partition.
     * 
     * @param key
     * @param connection
     */
    private boolean removeFromPartion(PartitionKey key, ManagedConnection connection) {
        List partitionConnections = (List) _partitions.get(key);
        if (partitionConnections == null) {
            return false;
        }

        boolean rval = partitionConnections.remove(connection);

        // Empty partitions are removed, so getPartitionCount counts only partitions that hold
        // connections.
        if (partitionConnections.size() == 0) {
            _partitions.remove(key);
        }

        return rval;
    }

    /**
     * 
     * Simple class to hold an entry in the pool database.
     * 
     * 
     */
    private class ConnectionEntry {
        private long _lastTouched;
        private final ManagedConnection _connection;
        private final PartitionKey _key;
        private boolean _isAvailable;

        public ConnectionEntry(PartitionKey key,
                               ManagedConnection connection) {
            _key = key;
            _connection = connection;
            // A new entry starts available and with its touch time set to now.
            setAvailable();
        }

        public long getLastTouchTimestamp() {
            return _lastTouched;
        }

        public PartitionKey getPartitionKey() {
            return _key;
        }

        public ManagedConnection getConnection() {
            return _connection;
        }

        public boolean isAvailable() {
            return _isAvailable;
        }

        public void setAvailable() {
            _isAvailable = true;
            touch();
        }

        public void setBusy() {
            _isAvailable = false;
            touch();
        }

        private void touch() {
            _lastTouched = System.currentTimeMillis();
        }
    }
    
    /**
     * 
     * Simple class to handle partitioning of the pools.
     * 
     * 
     */
    private class PartitionKey {
        private final Object _key;

        public PartitionKey(ConnectionRequestInfo cri) {
            if (cri == null) {
                // Requests with no ConnectionRequestInfo all share one partition, keyed by a fixed
                // string.
                _key = "defaultPartion";
            } else {
                _key = cri;
            }
        }

        public int hashCode() {
            return _key.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj instanceof PartitionKey) {
                PartitionKey lockTokenObj = (PartitionKey) obj;
                // Partition equality follows the equals of the ConnectionRequestInfo, so matching
                // requests share connections.
                return lockTokenObj._key.equals(_key);
            }

            return super.equals(obj);
        }
    }
}
