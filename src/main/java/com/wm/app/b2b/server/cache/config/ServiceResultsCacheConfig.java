/*
 * Supplies the cache manager name and cache name used for service results. Each is read from a
 * server config property and falls back to a built-in default when that property is blank.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.util.Config;
import com.wm.util.Strings;

public class ServiceResultsCacheConfig {

	public static final String CACHE_MGR_NAME = "ZallaDor.IS.Services";

	public static final String SERVICE_RESULTS_CACHE_MANAGER_NAME_PROP = "watt.server.serviceResults.cacheManager";

	public static final String SERVICE_RESULTS_CACHE_NAME_PROP = "watt.server.serviceResults.cache";

	/**
	 * @return the serviceResultCacheManagerName
	 */
	public static String getServiceResultsCacheManagerName() {
		
		String cmName = Config.getProperty(SERVICE_RESULTS_CACHE_MANAGER_NAME_PROP);
		if (Strings.isBlank(cmName)) {
			cmName = CACHE_MGR_NAME;
		}
		return cmName;
	}

	public static String getServiceResultsCacheName() {
		String cacheName = Config.getProperty(SERVICE_RESULTS_CACHE_NAME_PROP);
		// For example, an unset or whitespace-only property yields the name ServiceResults.
		if (Strings.isBlank(cacheName)) {
			cacheName = "ServiceResults";
		}
		return cacheName;
	}

}
