package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.util.JournalLogger;

import java.sql.Connection;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.storage.inmemory.InMemoryStorageManager;

/**
 * The reliable messaging storage of the "database" storage type: sequences and messages are kept
 * by Sandesha's storage, and the database of the ISInternal functional alias is available to the
 * bean managers through {@link #getDbConnection()}.
 */
public class PersistentStorageManager extends InMemoryStorageManager {

    public static final String FUNCTIONAL_ALIAS = "ISInternal";

    private final boolean _isServerSide;

    /**
     * Only the side flag is added; the storage itself is set up by the in-memory manager.
     */
    public PersistentStorageManager(ConfigurationContext ctx, boolean isServerSide) throws SandeshaException {
        super(ctx);
        _isServerSide = isServerSide;
    }

    public boolean isServerSide() {
        return _isServerSide;
    }

    /** A connection of the ISInternal database, or null when it cannot be had. */
    public Connection getDbConnection() {
        try {
            // Every call asks the connection manager anew; failures are logged and give null, so
            // callers must check for null.
            return JDBCConnectionManager.getConnection(FUNCTIONAL_ALIAS);
        } catch (Exception e) {
            JournalLogger.logError(998, 88, "No database connection for reliable messaging: " + e);
            return null;
        }
    }
}
