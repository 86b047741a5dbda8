package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.List;

/**
 * The interface for the cache storage in the server.  The cache
 * store keeps a list of all hard references to service caches.
 */
public interface CacheStore
{
    /**
     * When false, CacheEntryList skips loading, storing and dirty tracking entirely.
     */
    public boolean isPersistent();
    
    public boolean isDistributed();

    public Object remove(String key);

    public void put(String key, ServiceCache o);

    /**
     * Read and update access share one signature so stores may apply different locking; the
     * default stores return the same instance for both.
     */
    public ServiceCache getForRead(String key)
        throws OStoreException;

    public ServiceCache getForUpdate(String key)
        throws OStoreException;

    public void release();

    public void commit();

    public boolean cacheExists(String pathname);

    public void shutdown();

    /**
     * The store, load and delete methods work on persisted entry lists, separate from the
     * in-memory ServiceCache map.
     */
    public void store(String key, Values v);
    public Values load(String key);
    public void delete(String key);
    public void reopen();
    /**
     * Returns the keys of persisted entries; implementations may return null or an empty array
     * when nothing is kept.
     */
    public String [] restore();
    public void gc();
    public void refresh() throws OStoreException;

    /**
     * Checks the capacity of the cache store.
     */
    public void checkCapacity();
    
    /**
     * Method is used to list the cache element stored in the cache mapped to a service.
     * @param nsName
     * @return List<ServiceResult>
     */
    public List<ServiceResult> listCache(final NSName nsName);
    
    /**
     * Enumerates the service caches held by this store.
     */
    public Enumeration<ServiceCache> elements();
    /**
     * The keys of the service caches held by this store.
     */
    public Enumeration<String> keys();
}
