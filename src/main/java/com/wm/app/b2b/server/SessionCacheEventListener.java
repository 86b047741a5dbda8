package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.util.Values;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Cache Event Listener that is notified
 * when Elements are evicted, expired, removed, added in the cache. 
 */
public class SessionCacheEventListener implements CacheEventListener {

	/**
	 * @see net.sf.ehcache.event.CacheEventListener#dispose()
	 */
	public void dispose() {

	}

	/**
	 * This will be called when an element is evicted from cache.
	 */
	public void notifyElementEvicted(Ehcache cache, Element element) {

	}
	/**
	 * This will be called when an element is expired from cache.
	 */
	public void notifyElementExpired(Ehcache cache, Element element) {
		String ssnid = null;
		
		if(element != null) {
			ssnid = (String)element.getKey();
			// On expiry or removal the session's cluster copy is deleted so other nodes do not
			// restore it.
			if(clustered()) {
				StateManager.deleteContext(ssnid);
			}
		}
	}

	/**
	 * This will be called when an element is put in the cache.
	 */
	public void notifyElementPut(Ehcache cache, Element element)
			throws CacheException {
		// Only Values payloads are pushed to the cluster; other cache values are ignored.
		if(element != null && element.getValue() instanceof Values) {
			Values ssnVals = (Values)element.getValue();
			if(clustered()) {
				StateManager.entryUpdated(ssnVals);
			}
		}
	}

	/**
	 * This will be called when an element is removed from cache.
	 */
	public void notifyElementRemoved(Ehcache cache, Element element)
			throws CacheException {
		String ssnid = null;
		if(element != null) {
			ssnid = (String)element.getKey();
			if(clustered()) {
				StateManager.deleteContext(ssnid);
			}
		}
	}	

	/**
	 * This will be called when an existing element is updated in cache.
	 */
	public void notifyElementUpdated(Ehcache cache, Element element)
			throws CacheException {
		
		if(element != null && element.getValue() instanceof Values) {
			Values ssnVals = (Values)element.getValue();
			if(clustered()) {
				StateManager.entryUpdated(ssnVals);
			}
		}
	}

	/**
	 * This will be called when the cache is removed completely.
	 */
	public void notifyRemoveAll(Ehcache cache) {

	}
	
	/**
	 * Override the clone method to throw exception.
	 */
	public SessionCacheEventListener clone() throws CloneNotSupportedException {
		// Cloning is refused so the cache cannot copy this listener.
		throw new CloneNotSupportedException();
	}

    private boolean clustered()
    {
    	if(!ClusterManager.isClusterAware()) {
    		return false; //not clustered, returns false
    	}
    	return true;
    }

}
