package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;
import com.wm.app.b2b.server.ostore.CacheStore;
import com.wm.app.b2b.server.ostore.EhcacheStore;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;

/**
 * A public util class for getting service results cache name and manager.
 *
 */

public class ServiceResultsCacheUtil {

	/**
	 * Determines if the named cache manager is the service results cache manager
	 * @param cmName the explicit or generated cache manager name
	 * @return <tt>true</tt> if it is the service results cache manager, <tt>false</tt> otherwise
	 */
	public static boolean isServiceResultsCacheManager(String cmName) {
		// Prefers the live store's names when it is an Ehcache store; otherwise falls back to the
		// configured names, which may differ from a store built earlier.
		CacheStore cacheStore = ServerCache.getCacheStore();
		// The null check is redundant with instanceof, which is false for null.
		if (cacheStore != null && cacheStore instanceof EhcacheStore) {
			EhcacheStore ehcacheStore = (EhcacheStore)cacheStore;
			return ehcacheStore.getCacheManagerName().equals(cmName);
		}
		
		return ServiceResultsCacheConfig.getServiceResultsCacheManagerName().equals(cmName);
	}

	/**
	 * Determines if the named cache is the service results cache
	 * @param cmName the explicit or generated cache manager name
	 * @param cName the explicit or generated cache name
	 * @return <tt>true</tt> if it is the service results cache, <tt>false</tt> otherwise
	 */
	public static boolean isServiceResultsCache(String cmName, String cName) {
		CacheStore cacheStore = ServerCache.getCacheStore();
		if (cacheStore != null && cacheStore instanceof EhcacheStore) {
			EhcacheStore ehcacheStore = (EhcacheStore)cacheStore;
			// Both the manager and the cache name must match; a matching cache name under another
			// manager is not the service results cache.
			return ehcacheStore.getCacheManagerName().equals(cmName) && 
					ehcacheStore.getCacheName().equals(cName);
		}
		
		return ServiceResultsCacheConfig.getServiceResultsCacheManagerName().equals(cmName) &&
				ServiceResultsCacheConfig.getServiceResultsCacheName().equals(cName);
	}

	/**
	 * Shutdown the service results cache
	 */
	public static void shutdownServiceResultsCache() {
		ServerCache.shutdown();
	}

	/** 
	 * Initialize the service results cache using the current configuration
	 * 
	 * @throws OStoreException if the cache store cannot be refreshed
	 */
	public static void initializeServiceResultsCache() throws OStoreException {
		// Shuts down first so the refresh does not leave the old store running alongside the new
		// one.
		if (ServerCache.isInitialized())
			shutdownServiceResultsCache(); 
		
		// Reads the current configuration; call after changing the service results cache settings.
		ServerCache.refreshCacheStore();
	}
	
	/**
	 * Get the explicit or generated service results cache manager name
	 *
	 * @return the explicit or generated cache manager name
	 */
	public static String getServiceResultsCacheManagerName(){
		CacheStore cacheStore = ServerCache.getCacheStore();
		if (cacheStore != null && cacheStore instanceof EhcacheStore) {
			EhcacheStore ehcacheStore = (EhcacheStore)cacheStore;
			return ehcacheStore.getCacheManagerName();
		}
		
		return ServiceResultsCacheConfig.getServiceResultsCacheManagerName();
	}
	
	/**
	 * Get the explicit or generated service results cache name
	 *
	 * @return the explicit or generated cache name
	 */
	public static String getServiceResultsCacheName() {
		CacheStore cacheStore = ServerCache.getCacheStore();
		if (cacheStore != null && cacheStore instanceof EhcacheStore) {
			EhcacheStore ehcacheStore = (EhcacheStore)cacheStore;
			return ehcacheStore.getCacheName();
		}
		
		return ServiceResultsCacheConfig.getServiceResultsCacheName();
	}
}
