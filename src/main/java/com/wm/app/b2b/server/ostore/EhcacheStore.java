/*
 * Backs the service-result cache with an Ehcache cache named by the server's configuration and
 * listens to that cache's events. Values go straight into cache elements under string keys, and
 * isPersistent always answers true, so CacheEntryList loads and saves every list through this
 * store. Eviction events, and removal events when clustered, are routed back to the matching
 * ServiceCache from the in-memory map by splitting the element key. A clear of the whole cache
 * resets the server cache. init runs in the constructor and again on refresh.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/*
 * A cache store that saves values with ehcache 
 */
public class EhcacheStore extends CacheStoreImpl implements CacheEventListener
{

    private Ehcache cache;
    private CacheManager cm;
    /**
     * Set by init from the cache's configuration; it picks the listener scope and is what
     * isDistributed reports.
     */
    private boolean isClustered;

    private String cacheManagerName;
    private String cacheName;

    private void init() throws OStoreException {

        cacheManagerName = ServiceResultsCacheConfig.getServiceResultsCacheManagerName();
        cacheName = ServiceResultsCacheConfig.getServiceResultsCacheName();

        String msg = "Initializing Ehcache store with Cache Manager: " + cacheManagerName + " and Cache : " + cacheName;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);

        // When no manager is found the cache lookup is skipped, so a new store ends in the
        // exception below.
        cm = CacheManagerUtil.getCacheManager(cacheManagerName);

        if (cm != null) {
            cache = cm.getEhcache(cacheName);
        }

        if (cache == null) {
            throw new OStoreException("Cache : " + cacheName + " not found for the cache manager " + cacheManagerName);
        }

        isClustered = CacheManagerConfig.isCacheClustered(cache);

        // In a cluster this listener gets REMOTE scope, so it hears only events that start on
        // other nodes, next to the Terracotta replication listener; otherwise it is registered
        // with the default scope.
        if (isClustered) {
            cache.getCacheEventNotificationService().registerListener(new TerracottaCacheEventReplication());
            cache.getCacheEventNotificationService().registerListener(this, NotificationScope.REMOTE);
        } else  {
            cache.getCacheEventNotificationService().registerListener(this);
        }

        msg = "Ehcache store with Cache Manager: " + cacheManagerName + " and Cache : " + cacheName + " initialized.";
        JournalLogger.logDebugPlus(3, 9999, 16, msg);

    }

    public String getCacheManagerName() {return cacheManagerName;}
    public String getCacheName() {return cacheName;}

    public EhcacheStore() throws OStoreException
    {
        init();
    }

    public void refresh() throws OStoreException{
        init();

    }

    public synchronized void reopen()
    {
        try
        {
            // Empties the whole Ehcache cache, not just one service's entries; errors are logged
            // and ignored.
            cache.removeAll();
        }
        catch (Exception e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public synchronized String [] restore()
    {
        String [] keys = new String[0];
        try
        {
            // Keys are turned into strings with toString; after a CacheException the empty array
            // is returned.
            List keysList = cache.getKeys();

            List<String> keysAsString = new ArrayList<String>(keysList.size());
            for(Object key : keysList) {
                keysAsString.add(key.toString());
            }
            keys = keysAsString.toArray(keys);
        }
        catch (CacheException e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return keys;
    }

    public void store(String key, Values v)
    {
        try {
            // The Values object is stored as the element value as given.
            cache.put(new Element(key,v));
        }
        catch (CacheException e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }

    }

    public Values load(String key) 
    {
        // Returns null both for a missing key and after a logged CacheException, so callers cannot
        // tell the two apart.
        Values val = null;
        try {
            Element obj = cache.get(key);
            if (obj != null) {
                val = (Values) obj.getObjectValue();
            }
        }
        catch (CacheException e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }

        return val;
    }

    public void delete(String key)
    {
        try
        {
            cache.remove(key);
        }
        catch (CacheException e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public boolean isPersistent()
    {
        // Always true, so callers such as CacheEntryList always go through load, store and delete
        // here.
        return true;
    }

    public boolean isDistributed()
    {
        return isClustered;
    }

    public void shutdown() 
    {
        // Only logs; the Ehcache cache and its manager are left as they are.
        String msg = "Shutting down Ehcache store with Cache Manager: " + cacheManagerName + " and Cache : " + cacheName;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);
    }

    protected void finalize() throws IOException
    {
        shutdown();
    }

    public void dispose() {

    }

    public boolean cacheExists(String pathname) {

        return cache.isKeyInCache(pathname);
    }

    private void evictElement(Ehcache ehcache, Element element, String operation) {

        // ServiceCacheImpl splits the key into the service name, used to find the ServiceCache in
        // the in-memory map, and the entry id passed on to it.
        String key = element.getObjectKey().toString();

        String serviceName = ServiceCacheImpl.getKeySvc(key);
        String id = ServiceCacheImpl.getKeyId(key);

        String msg = operation  + ": Element for key : " + key + ", Service Name : " + serviceName + ", Id : " + id;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);

        try {
            ServiceCache serviceCache = getForRead(serviceName);

            Values values = null;
            if (serviceCache != null) {
                Object objValue = element.getObjectValue();
                // The value may be a Values object or serialized bytes; anything else, or bytes
                // that do not deserialize to Values, leaves values null, which is still passed on.
                if (objValue instanceof Values) {
                    values = (Values)objValue;
                } else if (objValue instanceof byte[]) {
                    // The value may arrive serialized as a byte array; deserialize it
                    // back into a Values object.
                    ByteArrayInputStream bin = new ByteArrayInputStream((byte[])objValue);
                    ObjectInputStream ois = new ObjectInputStream(bin);
                    Object oisObject = ois.readObject();
                    if (oisObject instanceof Values) {
                        values = (Values)oisObject;
                    }
                }

                // Reached only when the service cache is known locally; lookup, I/O and class
                // errors are dropped without logging.
                serviceCache.performEvictedCachedEntry(id, values);
            }

        } catch (OStoreException e) {

        } catch (ClassNotFoundException e) {

        } catch (IOException e) {

        }

    }

    public void notifyElementEvicted(Ehcache ehcache, Element element) {
        evictElement(ehcache, element, "Evicting");
    }

    /**
     * Expiry events are not forwarded to service caches.
     */
    public void notifyElementExpired(Ehcache ehcache, Element element) {

    }

    public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {

    }

    public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
        // Forwarded only when clustered, where the listener has REMOTE scope, so these are
        // removals made on other nodes.
        if (isClustered) {
            evictElement(ehcache,element, "Removed");
        }
    }

    public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {

    }

    public void notifyRemoveAll(Ehcache ehcache) {
        try {
            // A clear of the whole Ehcache cache resets the server cache with false; an
            // OStoreException here is dropped.
            ServerCache.resetCache(false);
        } catch (OStoreException e) {
            // do nothing
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // Copying the store is refused.
        throw new CloneNotSupportedException();
    }
    
    /**
     * Method is used to list the cache element stored in the cache mapped to a service.
     * @param nsName
     * @return List<ServiceResult>
     */
	public List<ServiceResult> listCache(final NSName nsName) {
    	List<ServiceResult> results = new ArrayList<ServiceResult>();

        final String msg = "Listing cache elements for " + nsName;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);

        // A null name yields the empty list.
        if (nsName != null ) {
                    	
        	final String serviceName = nsName.toString();
        	
        	if (cache.isSearchable()) {
	        	// Ehcache's ilike match ignores letter case and treats * as a wildcard, so a name
	        	// such as folder:svc finds every key starting with folder:svc: in any case.
	        	Results cacheResults = 
	        			cache
	        			.createQuery()
	        			.includeKeys()
	        			.includeValues()
	        			.addCriteria( Query.KEY.ilike(serviceName + ":*") )
	        			.execute();
	
	        	for (Result cacheResult : cacheResults.all()) {
	                String key = (String)cacheResult.getKey();
	                // Each value is cast to Values, the stored list form, and turned into a
	                // CacheEntry from its first element.
	                Values values = (Values)cacheResult.getValue();
	                    
	                CacheEntry entry = CacheEntryList.createCacheEntry(values);					
	                ServiceResult result = new ServiceResult(serviceName, key, entry);
	                results.add(result);
	        	}
        	} else {
        		// Without search support an empty list is returned after logging.
        		JournalLogger.logDebugPlus(3, 9999, 16, "Cache is NOT searchable, cannot list the cache elements");	
        	}
        }               
        return results;
    }
}
