/*
 * Base for cache stores that keeps service caches in an in-memory Hashtable keyed by name, and
 * gives empty defaults for shutdown, release, gc, commit, checkCapacity, refresh and listCache.
 * Subclasses supply the persistence side: storing, loading, deleting and restoring values.
 * getForRead and getForUpdate return the same map entry, with no locking beyond the Hashtable's
 * own.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class CacheStoreImpl implements CacheStore
{

    private final Hashtable<String,ServiceCache> 	svcNameToCache;

    protected CacheStoreImpl()
    {
    	svcNameToCache = new Hashtable<String,ServiceCache>(10);
    }

    public synchronized void  shutdown()
    {
    	// no-op by default
    }

    public ServiceCache getForRead(String key)
        throws OStoreException
    {
    	// Hashtable rejects null keys, so a null key is answered with null here instead of a
    	// NullPointerException.
    	if (key == null) {
            return null;
        }
        return svcNameToCache.get(key);
    }

    public ServiceCache getForUpdate(String key)
        throws OStoreException
    {
        if (key == null) {
            return null;
        }
        return svcNameToCache.get(key);
    }

    public void put(String key, ServiceCache svcCache)
    {
    	// Hashtable throws NullPointerException on a null key or value.
    	svcNameToCache.put(key, svcCache);
    }

    public Object remove(String key)
    {
    	try
        {
    		// A failure such as a null key is logged and returned as null, the same result as an
    		// absent key.
    		return svcNameToCache.remove(key);
        }
    	catch(Exception e) 
        {
    		JournalLogger.logDebugPlus(3, 9998, 16, e);

            return null;
        }
    }

    public Enumeration<ServiceCache> elements()
    {
        return svcNameToCache.elements();
    }

    public Enumeration<String> keys()
    {
        return svcNameToCache.keys();
    }

    public void release()
    {
        // no-op by default
    }

    public void gc()
    {
        // no-op by default
    }

    public void commit()
    {
        // no-op by default
    }

    public void checkCapacity()
    {
        // no-op by default
    }
    
    public void refresh() throws OStoreException {
    }
    
    /**
     * Method is used to list the cache element stored in the cache mapped to a service.
     * @param nsName
     * @return List<ServiceResult>
     */
    public List<ServiceResult> listCache(final NSName nsName) {
    	return new ArrayList<ServiceResult>();
    }

    protected void finalize()
        throws IOException
    {
        // Releases the store's resources through shutdown when the object is finalized.
        shutdown();
    }
}
