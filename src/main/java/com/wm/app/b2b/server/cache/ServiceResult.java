package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.ostore.CacheEntry;

/**
 * Holds a service result stored in the cache: the service name, the key and the cache entry.
 *
 */

public class ServiceResult {
	/**
	 * All fields are mutable through setters; the constructor does no null checks.
	 */
	private String serviceName;
	private String key;
	private CacheEntry cacheEntry;
	
	/**
	 * Argument order is name, key, entry, while fields are assigned in a different order; callers
	 * must pass the key second.
	 */
	public ServiceResult(String svcName, String key, CacheEntry entry){
		serviceName = svcName;
		cacheEntry = entry;
		this.key = key;
	}

	/**
	 * Service name
	 *  
	 * @return the service name
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Service name
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * The cache entry being stored in the cache
	 * 
	 * @return the cache entry
	 */
	public CacheEntry getCacheEntry() {
		return cacheEntry;
	}

	/**
	 * The cache entry being stored in the cache
	 */
	public void setCacheEntry(CacheEntry cacheEntry) {
		this.cacheEntry = cacheEntry;
	}

	/**
	 * The key used to store the cache result
	 * 
	 * @return the key 
	 */
	public String getKey() {
		return key;
	}

	/**
	 * The key used to store the cache result
	 */
	public void setKey(String key) {
		this.key = key;
	}
}
