package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The <code>ServerCache</code> class provides common methods and implementation
 * for managing services and their cache entries for the server/server-ns queues. 
 *
 */
public class ServerCache
{

	static final transient String storePath = "datastore/ServiceCache";

	// the cache is created in the DataStore component dir
	static final int FILE_STORE = 1;
	private static int storeType;
	private static CacheStore cacheStore;
	private static boolean initialized;

	/**
	 * Initialization needed to create/load the underlying persistent
	 * storage implementation for the cache, ensuring availability for
	 * services to be registered. Shall be called once on server startup.
	 */
	public static void init() {
		if (initialized) {
			JournalLogger.logDebugPlus(3, 9999, 16, "Already initialized");
			return;
		}

		// Persistence defaults to on when the property is unset.
		boolean isPersistent = Boolean.valueOf(Config.getProperty("true", "watt.server.cache.isPersistent"));
		JournalLogger.logDebugPlus(3, 9999, 16, "isPersistent="+isPersistent);
		storeType = FILE_STORE;
		// Any store type other than "ehcache", compared without case, selects RepoStore.
		String storeCacheType = Config.getProperty("ehcache", "watt.server.cache.storeType");
		try {
			cacheStore = "ehcache".equalsIgnoreCase(storeCacheType) 
					? new EhcacheStore() : new RepoStore(isPersistent ? ServerCache.storePath : null);
		} catch (Throwable e) {
			JournalLogger.log(9998, 16, Server.getErrorText(e));
			return;
		}

		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;		
	}
	
	/**
	 * In a persistent caching configuration, load any existing cache entries
	 * stored in the underlying storage. This method is a no-op for a
	 * non-persistent cache. Shall be called after the ServerCache initialization.
	 */
	public static void load() {
		if (!initialized) {
			JournalLogger.logDebugPlus(3, 9999, 16, "Not initialized");
			return;
		}
		// storeType is always FILE_STORE after init, so this check never returns early as the code
		// stands.
		if (storeType != FILE_STORE) {
			return;
		}

		// With a non-persistent RepoStore restore returns null, so nothing is loaded.
		String[] keys = cacheStore.restore();
		if(keys == null) {
			return;
		}

		Values v;
		ServiceCacheImpl fc;

		for(int i=0; i<keys.length; i++) {
			v = cacheStore.load(keys[i]);
			fc = null;

			try
			{
				String svcName = ServiceCacheImpl.getKeySvc(keys[i]);
				fc = (ServiceCacheImpl) cacheStore.getForUpdate(svcName);

				// A stored key whose service has no cache entry any more is deleted from the
				// store, so orphans do not survive the next restart.
				if(fc != null) // null means the service name was deleted
				{
					fc.restore(keys[i], v);
					NSName name = NSName.create(svcName); 
					if (name != null) {
						Statistics.addCacheEntry(name);
					}
				}
				else
				{
					// the key passed into restore() contains
					// both svc name and service key data.

					// clean up the orphaned key directly in the store
					cacheStore.delete(keys[i]);
				}
			}
			catch(OStoreException e)
			{
				JournalLogger.log(9998, 16, e);
				// A restore failure empties the whole persisted store, but the loop still goes on
				// to the rest of the keys.
				cacheStore.reopen(); // clears initial data and buffers for use
			}
			finally {
				// Every getForUpdate is paired with release in a finally block, even when the
				// lookup returns null.
				cacheStore.release();
			}
		}
	}

	private static ServiceCache makeServiceCache(NSName svc) {
		return new ServiceCacheImpl(svc);
	}

	/**
	 * A convenience method that incorporates garbage collection into
	 * cache management.
	 */
	public static void gc() {
		if (!initialized) {
			return;
		}
		cacheStore.gc();
	}

	/**
	 * Releases the resources held by the cache store and marks the cache
	 * as not initialized. Shall be called on server shutdown.
	 */
	public static void shutdown() {
		if (!initialized) {
			return;
		}
		cacheStore.shutdown();
		initialized = false;
	}

	/**
	 * Return the current Service Cache Store instance.
	 * @return CacheStore if initialized otherwise null
	 */
	public static CacheStore getCacheStore() {
		return (initialized) ? cacheStore : null;
	}

	/**
	 * Returns whether caching is enabled for this service.
	 * @param name the service identifier
	 * @return whether or not caching is enabled
	 */
	public static boolean isEnabled(NSName name) throws OStoreException {
		if (!initialized) {
			return false;
		}
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc!=null) ? sc.isEnabled() : false;
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Returns whether pre-fetch is set for the requested service, i.e. its
	 * pre-fetch threshold is not negative.
	 * @param name the service identifier
	 * @return whether or not service is prefetched
	 */
	public static boolean isPrefetch(NSName name) throws OStoreException {
		if (!initialized) {
			return false;
		}
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc!=null) ? sc.getPrefetchThreshold()>=0 : false;
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Return the pre-fetch threshold for this service.
	 * @param name the service identifier
	 * @return the pre-fetch threshold, or 0 if the service is not cached
	 */
	public static int getPrefetchThreshold(NSName name) throws OStoreException {
		if (!initialized) {
			return 0;
		}
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc!=null) ? sc.getPrefetchThreshold() : 0;
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Returns TTL in millis
	 * @param name the service identifier
	 * @return the TTL in millis
	 */
	public static long getTTLInMillis(NSName name) throws OStoreException {
		if (!initialized) {
			return 0L;
		}
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc!=null) ? sc.getTTL() : 0L;
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Sets the TTL in minutes for this service entry.
	 * @param name the service identifier
	 * @param ttlInMins the number of minutes to TTL all entries for the service
	 */
	public static void setTTLInMins(NSName name, int ttlInMins) throws OStoreException {
		if (!initialized) {
			return;
		}

		try
		{
			ServiceCache sc = cacheStore.getForUpdate(name.toString());
			if (sc != null) {
				sc.setTTL(ttlInMins);
			}
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Enable caching for the specified service with the specified timeout.
	 * If the cache has previously been enabled, only the TTL is updated.
	 * @param name the service to be cached name
	 * @param ttlInMins the number of minutes to TTL all entries for the service
	 */
	public static void enableCache(NSName name, int ttlInMins) throws OStoreException {
		if (!initialized) {
			return;
		}
		ServiceCache sc = null;
		try {
			// Get the service cache
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null) {
				sc = makeServiceCache(name);
			}
			sc.setTTL(ttlInMins);
			// For a cache that is already enabled only the TTL changes; the statistics and log
			// calls below are skipped.
			if (sc.isEnabled()) {
				return;
			}
			// The cache is put into the store before it is enabled, so a new cache is registered
			// under its service name.
			cacheStore.put(name.toString(), sc); // into map
			sc.setEnabled(true);
		} finally {
			cacheStore.release();
		}

		Statistics.setCacheParams(name, true, false);
		JournalLogger.logDebugPlus(3, 9999, 16,
														"Cache Enabled (" + name + ") TTL=" + ttlInMins + " minutes");
	}

	/**
	 * Disables caching for this service, clearing all associated
	 * cache entries.
	 * @param name the service identifier
	 */
	public static void disableCache(NSName name) throws OStoreException {
		if (!initialized) {
			return;
		}
		ServiceCache sc = null;
		try {
			// Disable this service in the cache data store
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null) {
				return;
			}
			sc.setEnabled(false);
			// The cache is removed from the store before its entries are cleared; it is still
			// cleared through the local reference.
			cacheStore.remove(name.toString());
			// A threshold of -1 marks pre-fetch off, which isPrefetch tests with >= 0.
			sc.setPrefetchThreshold(-1);
			sc.clearEntries();
		} finally {
			cacheStore.release();
		}

		Statistics.setCacheParams(name, false, false);
		JournalLogger.logDebugPlus(3, 9999, 16,
														"Cache Disabled (" + name.toString() + ")");
	}

	/**
	 * Enables pre-fetch for the specified service if caching is enabled for it.
	 * @param name the service identifier
	 * @param initLoadSize the pre-fetch threshold; a value less than
	 *        0 implies the threshold should not change
	 */
	public static void enablePrefetch(NSName name, int initLoadSize) throws OStoreException {
		if (!initialized) {
			return;
		}
		ServiceCache sc = null;
		try {
			// Get the service cache
			sc = cacheStore.getForUpdate(name.toString());
			if (sc==null || !sc.isEnabled()) {// nothing to do...
				return;
			}
			// A negative size leaves the current threshold as it is, but the statistics are still
			// marked as pre-fetch enabled.
			if (initLoadSize >= 0) {
				sc.setPrefetchThreshold(initLoadSize);
			}
		} finally {
			cacheStore.release();
		}

		//TODO: Enable pre-fetch
		Statistics.setCacheParams(name, true, true);
	}

	/**
	 * Disables pre-fetch for a particular service.
	 * @param name the service identifier
	 */
	public static void disablePrefetch(NSName name) throws OStoreException {
		if (!initialized) {
			return;
		}
		ServiceCache sc = null;
		try {
			// Get the service cache
			sc = cacheStore.getForUpdate(name.toString());
			if (sc==null || !sc.isEnabled()) {// nothing to do...
				return;
			}
			sc.setPrefetchThreshold(-1);
		} finally {
			cacheStore.release();
		}

		//TODO: Disable pre-fetch
		Statistics.setCacheParams(name, true, false);
	}

	public static void refreshCacheStore() throws OStoreException {
		if (!initialized) {
			init();
		} else {
			cacheStore.refresh();
			// A store that was already initialized is refreshed in place; init is only called when
			// the first start failed.
			initialized = true;
		}
	}
	
	/**
	 * Clears all cache entries for all enabled services. No action
	 * is taken on the pre-fetch settings.
	 */
	public static void resetCache() throws OStoreException {
		resetCache(true);
	}
	
	public static void resetCache(boolean clearCacheStore) throws OStoreException {
		if (!initialized) {
			return;
		}
		Enumeration<String> e = cacheStore.keys();
		while(e.hasMoreElements()) {
			// Each service is handled through its own getForUpdate and release pair; the store is
			// not locked for the whole loop.
			resetCache(NSName.create(e.nextElement()), clearCacheStore);
		}
	}

	/**
	 * Clears all cache entries for this service. No action is taken on the
	 * pre-fetch settings.
	 * @param name the service identifier
	 */
	public static void resetCache(NSName name) throws OStoreException {
		resetCache(name, true);
	}

	/**
	 * Clears all cache entries for this service. No action is taken on the
	 * pre-fetch settings.
	 * @param name the service identifier
	 * @param clearCacheStore boolean if cache should clear startup store
	 */
	public static void resetCache(NSName name, boolean clearCacheStore) throws OStoreException {
		if (!initialized) {
			return;
		}
		ServiceCache sc = null;
		try {
			sc = cacheStore.getForUpdate(name.toString());
			if (sc==null || !sc.isEnabled()) { // nothing to do...
				return;
			}
			sc.clearEntries(clearCacheStore);
			Statistics.clearCacheEntry(name); //TODO maybe this should no be called here
			JournalLogger.logDebug(5, 16, name.toString());
		} finally {
			cacheStore.release();
		}
	}

	public static List<ServiceResult> listCache(NSName regex) throws OStoreException {
		if (!initialized) {
			return new ArrayList<ServiceResult>();
		}
		return cacheStore.listCache(regex);
	}
	
	/**
	 * Get a Values object from the service cache
	 * @param name the service identifier
	 * @param id the entry key
	 * @param input the service input
	 * @return the Values from the cache
	 */
	public static Values get(NSName name, String id, Values input) {
		if (!initialized)
		{
			return null;
		}
		ServiceCache sc = null;
		Values out = null;
		try {
			sc = cacheStore.getForRead(name.toString());
			// A null cache here yields no cached result.
			out = (sc != null) ? sc.get(id, input) : null;
			// Release is only called on success and on OStoreException; an OStoreGCException skips
			// it.
			cacheStore.release();
		} catch (OStoreGCException e) {
			// not really an error
			JournalLogger.logDebugPlus(3, 9999, 16,
															"[Get/GC] " + e.getMessage());
		} catch (OStoreException e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
			cacheStore.release();
		}
		return out;
	}

	/**
	 * This method has no initialized check and calls release on both the success and the error path.
	 */
	public static void delete(NSName name, String id) {
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			sc.clearEntry(id);
			cacheStore.release();
		} catch (Exception e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
			cacheStore.release();
		}
	}

	/**
	 * Sets the Values object for an entry in the service cache.
	 * @param name the service identifier
	 * @param id the entry key to set
	 * @param input the service input
	 * @param output the service result to be stored
	 */
	public static void put(NSName name, String id, Values input, Values output) {
		if (!initialized) {
			return;
		}
		ServiceCache sc = null;
		try {
			sc = cacheStore.getForRead(name.toString()); 
			// As in get, a missing service cache stores nothing.
			if (sc != null) {
				sc.put(id, input, output);
			}
			cacheStore.release();
		} catch (OStoreGCException e) {
			// not really an error
			JournalLogger.logDebugPlus(3, 9999, 16,
															"[Put/GC] " + e.getMessage());
		} catch (OStoreException e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
			cacheStore.release();
		}
	}

	/**
	 * Sweeps expired entries out of all service caches and commits the
	 * cache store. Shall be called periodically, according to the Server
	 * Service Cache settings.
	 */
	public static void sweep() {
		if (!initialized) {
			return;
		}
		// Stats
		long start = 0, end = 0, mins = 0;

		JournalLogger.logDebugPlus(3, 9999, 16,
				"[Cache Sweep] Executing sweeper to delete expired cache entries.");
		start = System.currentTimeMillis();

		Enumeration<ServiceCache> caches = cacheStore.elements();
		ServiceCache sc = null;
		while(caches.hasMoreElements()) {
			sc = caches.nextElement();
			sc.sweepEntries();
		}
		// One commit after the sweep of all services persists whatever entries are still valid.
		cacheStore.commit();  // persist the entries that are still valid

		end = System.currentTimeMillis();
		// Integer division: a sweep under 60000 ms gives 0 minutes and is not logged.
		mins = (end - start)/60000;

		if (mins > 0) {
			JournalLogger.logDebugPlus(3, 9999, 16,
															"Cache Sweep minutes=" + mins);
		}
	}
}
