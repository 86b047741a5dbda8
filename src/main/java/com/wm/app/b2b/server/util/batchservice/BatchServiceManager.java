/*
 * Lazily builds one process-wide manager. It gets a named cache manager from server configuration,
 * makes sure it holds a cache for iterator handles and a cache for result blocks, and hands those
 * caches to callers. getCurrent creates the instance and loads the caches through
 * initBatchServiceManager under one static lock. If loading throws, the instance is discarded so a
 * later call retries.
 */
package com.wm.app.b2b.server.util.batchservice;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class BatchServiceManager {

	private CacheManager cmgr;
	private static BatchServiceManager bsm = null;
	private static Object sync = new Object();
	private Cache handles;
	private Cache services;
	
	private static final String batchServiceCacheConfig = "ZallaDor-IS-Core";
	private static final String batchServiceCache = "ZallaDor.IS.Core"; 
	private static final String batchHandles = "IteratorHandles";
	private static final String batchServices = "IteratorResults";
	
	
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock rdrLock  = lock.readLock();
	private final Lock wrtLock  = lock.writeLock();
	
	private BatchServiceManager() throws ServiceException {
	}
	
	public static void initBatchServiceManager() throws ServiceException {
		synchronized (sync) {
			getCurrent().initCacheManager();
		}
	}
	
	public static BatchServiceManager getCurrent() throws ServiceException {
		synchronized (sync) {
			if(bsm == null) {
				bsm = new BatchServiceManager();
				boolean initialized = false;
				try {
					// initBatchServiceManager calls getCurrent again on the same monitor, which is
					// reentrant. That inner call finds bsm already set and returns it, so the
					// caches are loaded on this new instance.
					initBatchServiceManager();
					initialized = true;
				} finally {
					if(!initialized) {
						bsm = null;
					}
				}
			}
		}
		return bsm;
	}
 
	private void initCacheManager() throws ServiceException {
		cmgr = getCacheManager();
		handles = cmgr.getCache(batchHandles);
		services = cmgr.getCache(batchServices);
	}

	public void removeBatchSvc(String handle) throws ServiceException {
		if(handles.isKeyInCache(handle)) {
			Element ele = handles.get(handle);
			if(ele != null) {
				// The stored handle is fetched first because the block key is derived from its
				// current index.
				BatchServiceHandle hnd = (BatchServiceHandle)ele.getObjectValue();
				handles.remove(handle);
				services.remove(hnd.getCacheKey());
			}
		}
			
	}

	private CacheManager getCacheManager() throws ServiceException {

		CacheManager mgr = null;
		try{
			
			// Configuration is reloaded only when the named manager is not yet registered. Any
			// failure in this block, including the null check below, is rewrapped as a
			// ServiceException.
			if(! CacheManagerConfig.cacheManagerExists(batchServiceCache)) {
				CacheManagerConfig.reloadConfiguration(batchServiceCacheConfig);
			}
			mgr = CacheManagerConfig.getCacheManager(batchServiceCache);
			if(mgr == null) {
				throw new ServiceException(BatchServiceExceptionBundle.class, BatchServiceExceptionBundle.CACHE_CACHE_MANAGER_NOT_INITIALIZED,
						"", new Object[] { batchServiceCache });
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		
		// Missing caches are created through addCache by name, which uses the cache manager's
		// default cache settings.
		if(! mgr.cacheExists(batchHandles)) {
			mgr.addCache(batchHandles);
		}
		if(! mgr.cacheExists(batchServices)) {
			mgr.addCache(batchServices);
		}

		return mgr;
	}
	
	public Cache getHandlesCache() {
		// The read lock covers only the field read, and the cache is used by callers after the
		// lock is released.
		rdrLock.lock();	
		Cache c = this.handles;
		rdrLock.unlock();
		return c;
	}
	
	public Cache getServiceCache() {
		rdrLock.lock();	
		Cache c = this.services;
		rdrLock.unlock();
		return c;		
	}
}
