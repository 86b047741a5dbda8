/*
 * Builds a Sandesha2 storage manager for the given storage type: a database-backed one,
 * initialised before it is returned, or an in-memory one.
 */
package com.wm.app.b2b.server.wss.rm.storage;

import com.wm.app.b2b.server.wss.rm.storage.db.PersistentStorageManager;
import com.wm.lang.websvc.ReliableMessagingConfiguration;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.storage.StorageManager;
import org.apache.sandesha2.storage.inmemory.InMemoryStorageManager;

public class StorageManagerFactory {
    
    public synchronized static StorageManager getInstance(ReliableMessagingConfiguration.STORAGE_TYPE storageType, ConfigurationContext confContext, boolean isServerSide) throws SandeshaException {
        Object manager = null;
        
        switch(storageType) {
        
        case DATABASE : {
            // The database manager is told whether it serves the server side and has its storage
            // initialised with a null argument before being handed out.
            manager = new PersistentStorageManager(confContext, isServerSide);
            ((StorageManager) manager).initStorage(null);
            break;
        }
        case NONPERSISTENT : {
            manager = new InMemoryStorageManager(confContext);
            break;
        }
        // Any other storage type leaves the manager null, so callers receive null.
        default: {
            break;
        }
        }
        
        return (StorageManager)manager;
    }

}
