package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/*
 * A cache store that dumps values onto disk
 */
public class FileStore
    implements CacheStore
{

    private String fileName;
    protected Hashtable <String, ServiceCache> root;
    private IRepository repo;
    private IRepoDirectory store;

    protected FileStore()
    {
	root = new Hashtable<String, ServiceCache>(10);

    }

    public FileStore(String fileName)
        throws OStoreException
    {
	this.fileName = fileName;
	this.root = new Hashtable<String, ServiceCache>(10);
        // A null fileName makes this store purely in-memory; isPersistent then returns false and
        // the persistence methods return early.
        if (fileName != null) {
            try {
                repo = RepositoryManager.getCurrent().getDefaultRepoLogon();
                IRepoDirectory root = repo.getRootDirectory();
                String dirpath = "SYSTEM/SERVER/ServiceCache/" + fileName;
                // A lookup failure is taken to mean the directory is absent, so it is created
                // instead.
                try {
                    store = root.getDirectory(dirpath);
                }
                catch (RepositoryException e) {
                    store = root.createDirectories(dirpath);
                }
                // Only the root handle is destroyed; the store directory handle stays open until
                // shutdown.
                root.destroy();

                // commit so the store directory is visible
                repo.commit();
            }
            catch (Exception e) {
                // Any failure rolls back the repository before rethrowing the message as an
                // OStoreException.
                repoCleanup();

                JournalLogger.logDebugPlus(3, 9998, 16, e);

                throw new OStoreException(e.getMessage());
            }
        }
    }

    /**
     * Clears the store by deleting every persisted entry and committing once after the loop; a
     * failure rolls back all deletes.
     */
    public synchronized void reopen()
    {
        try {
            String [] keys = store.getAllEntryKeys();
            for (int i = 0; i < keys.length; i++) {
                store.delete(keys[i]);
            }
            repo.commit();
        }
        catch (Exception e) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public synchronized String [] restore()
    {
        // Returns null rather than an empty array when the store is in-memory only or the read
        // fails.
        String [] keys = null;
        if (fileName == null)
            return null;

        try {
            keys = store.getAllEntryKeys();
            repo.commit();
        }
        catch (RepositoryException e) {
            repoCleanup();
        }
        return keys;
    }

    public synchronized void store(String key, Values v)
    {
        if (fileName == null)
            return;

        try {
            // Each write is committed immediately, so every store call is its own repository
            // transaction.
            store.put(key, v);
            repo.commit();
        }
        catch (RepositoryException e) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public synchronized Values load(String key)
    {
        Values val = null;
        if (fileName == null)
            return null;

        try {
            val = (Values) store.get(key);
            repo.commit();
        }
        catch (RepositoryException e) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return val;
    }

    public synchronized void delete(String key)
    {
        if (fileName == null)
            return;

        try {
            store.delete(key);
            repo.commit();
        }
        catch (RepositoryException e) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /**
     * This cache allows caching to persistent storage.
     * @return true if an underlying repository exists.
     */
    public boolean isPersistent()
    {
        // if there's an underlying repository, saving is on
        return fileName != null;
    }

    /**
     * There is no Distribution for file store.
     * @return always false.
     */
    public boolean isDistributed()
    {
        return false;
    }


    /**
     * Checks if an element with the key <code>pathname</code> exists in the store
     * @param pathname
     * @return true if the key exists, false otherwise or on a repository error
     */
    public boolean cacheExists (String pathname)
    {
        boolean exists = false;
        try
        {
            // store is never opened when fileName is null, and is cleared by shutdown.
            IRepoDirectory dir = store;
            if (dir == null)
                return false;
            exists =  dir.containsKey(pathname);
        }
        catch (RepositoryException ex)
        {
            // ignore exception; not logged since this may be called on every cache access

        }
        return exists;
    }


    public synchronized void shutdown()
    {
	// Clearing fileName makes later persistence calls no-ops instead of using the destroyed
	// handles.
	if (fileName != null) {
	    try {
                store.destroy();
                repo.logoff();

                store = null;
                repo = null;
                fileName = null;
	    }
	    catch (RepositoryException e) {
                try {
                    repo.logoff();
                }
                catch (Exception e1) {
                }
                JournalLogger.logDebugPlus(3, 9998, 16, e);
	    }
	}
	// After shutdown, root is null and any map access through it throws NullPointerException.
	root = null;
    }

    public ServiceCache getForRead(String key)
	throws OStoreException
    {
	if (key == null) {
	    return null;
	}
	return root.get(key);
    }

    public ServiceCache getForUpdate(String key)
	throws OStoreException
    {
	if (key == null) {
	    return null;
	}
	return root.get(key);
    }

    public void put(String key, ServiceCache o)
    {
	root.put(key, o);
    }

    public Object remove(String key)
    {
	try {
	    return root.remove(key);
	}
	catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
	    return null;
	}
    }

    public Enumeration<ServiceCache> elements()
    {
	return root.elements();
    }

    public Enumeration<String> keys()
    {
	return root.keys();
    }

    public void release()
    {
	// irrelevant
    }

    public void gc()
    {
	// irrelevant
    }

    public void commit()
    {
	// irrelevant
    }

    public void checkCapacity()
    {
	// irrelevant
    }
    
    public void refresh() {
		
	}    

    /**
     * Rollback failures are swallowed so that cleanup never masks the original error.
     */
    private void repoCleanup()
    {
        try {
            repo.rollback();
        }
        catch (Exception e) {
        }
    }

    protected void finalize()
        throws IOException
    {
        shutdown();
    }
    
    /**
	 * Method is used to list the cache element stored in the cache mapped to a service.
	 * @param nsName
	 * @return List<ServiceResult>
	 */
    public List<ServiceResult> listCache(final NSName nsName) {
    	return new ArrayList<ServiceResult>();
    }
    
}
