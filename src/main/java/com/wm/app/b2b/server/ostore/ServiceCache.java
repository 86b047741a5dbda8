/*
 * Defines one service's cache: an enabled flag, a time-to-live, a pre-fetch threshold and
 * string-keyed result entries that can be read, written, cleared and swept.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.Hashtable;

/**
 * The <code>ServiceCache</code> interface provides common methods
 * for managing services and their cache entries for the server/server-ns queues. 
 *
 */
public interface ServiceCache {

	public boolean isEnabled();
	public void setEnabled(boolean enabled);

	public long getTTL();
	/**
	 * The TTL is set in minutes, but ServerCache reports getTTL as milliseconds.
	 */
	public void setTTL(int ttlInMins);

	/**
	 * ServerCache treats a negative threshold as pre-fetch off, and sets -1 to disable it.
	 */
	public int getPrefetchThreshold();
	public void setPrefetchThreshold(int threshold);

	public Values get(String key, Values in);
	public void put(String key, Values in, Values out);
	public void clearEntries();
	public void clearEntries(boolean clearCacheStore);
	public void clearEntry(String key);
	public void sweepEntries();

	public String toString();
	
	public void setServiceInputModel(Hashtable<String,Integer> map);
	public Hashtable<String,Integer> getServiceInputModel();
	
	public void performEvictedCachedEntry(String cacheExpiredKey,Values expiredCacheValue);
}
