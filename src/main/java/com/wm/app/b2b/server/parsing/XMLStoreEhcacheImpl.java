/*
 * Holds document partitions in an Ehcache cache under integer ids handed out by getXMLStoreId: put
 * stores a payload, peek reads it, and getAndRemove reads it and drops it. Configuration setters
 * must be called before initialize, which, when caching is requested, builds a cache that keeps
 * one entry on heap and moves the rest off-heap or to a temporary disk store. Storage calls throw
 * NotOperationalCachingEcxception while the cache is not enabled. shutdown flushes and disposes
 * the cache and its manager, and create together with the static destroy methods manages one
 * optional process-wide instance.
 */
package com.wm.app.b2b.server.parsing;

import com.wm.cacheddom.NotOperationalCachingEcxception;
import com.wm.cacheddom.UnexpectedCachingError;
import com.wm.cacheddom.XMLStoreThrottledBase;

import java.util.concurrent.Semaphore;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.event.CacheEventListenerAdapter;

public class XMLStoreEhcacheImpl extends XMLStoreThrottledBase {

    /**
     * Process-wide instance set by the first create call; destroy and destroyImmediate clear it.
     */
    private static XMLStoreEhcacheImpl globalStore;

    private Cache cache;
    private CacheManager cacheMan;
    private CacheConfiguration cacheConfig;
    private Configuration config;

    /**
     * Counts of put and getAndRemove calls; both are updated inside synchronized methods.
     */
    private int getCount = 0;
    private int putCount = 0;

    /**
     * -1 means not set, and getMaxBigMemoryBytes then substitutes 1 GiB. initialize, however,
     * enables off-heap only when a positive value was set explicitly.
     */
    private long maxBigMemoryBytes = -1;
    private boolean useBigMemory;

    private boolean shutdownInProgress;

    static final long KILOBYTES = 1024;
    static final long MEGABYTES = KILOBYTES*1024;
    static final long GIGABYTES = MEGABYTES*1024;

    Semaphore localBytes;
    Semaphore activeDocCount;

    /**
     * Shared across instances. Each initialize with disk overflow increments it, so stores get
     * distinct paths: tempXMLcache1, tempXMLcache2 and so on.
     */
    static int diskpathCount =0;

    private long peakBigMemoryUsage;

    /**
     * Last id handed out: the first id is 1, and shutdown resets it to 0, so ids repeat across
     * restarts.
     */
    private int curStoreId = 0;

    /**
     * useCache is the requested setting; cacheEnabled becomes true only after initialize has built
     * the cache successfully.
     */
    private boolean cacheEnabled = false;
    private boolean useCache = false;

    private boolean overflowToDisk = false;

    public static boolean traceAccess;

    public static void setTraceAccess(boolean b)
    {
        traceAccess=b;
    }

    /**
     * The cache configuration is a clone of a fresh default one, and the manager configuration
     * gets a fixed name.
     */
    public XMLStoreEhcacheImpl() {
        this(new Configuration(), new CacheConfiguration());
        config.setName("is-xml-cache-manager");
    }

    /**
     * The cache configuration is cloned so that changes made in initialize do not alter the
     * caller's object. initialize's cache branch uses both arguments, so null works only while
     * useCache stays false.
     */
    public XMLStoreEhcacheImpl (Configuration userConfig, CacheConfiguration userCacheConfig) {
        config = userConfig;
        if (userCacheConfig!=null) cacheConfig = userCacheConfig.clone();
        else cacheConfig=null;
    }

    /**
     * Returns the existing instance if there is one; on later calls the overload's arguments are
     * ignored.
     */
    public synchronized static XMLStoreEhcacheImpl create() {
        if (globalStore==null) globalStore = new XMLStoreEhcacheImpl();
        return globalStore;
    }

    public synchronized static XMLStoreEhcacheImpl create(Configuration userConfig, CacheConfiguration userCacheConfig) {
        if (globalStore==null) globalStore = new XMLStoreEhcacheImpl(userConfig,userCacheConfig);
        return globalStore;
    }

    public static XMLStoreEhcacheImpl getGlobalXMLStore() {
        return globalStore;
    }


    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setBigMemoryBytes(long bytes) {
        if (initialized) return;
        maxBigMemoryBytes = bytes;
    }

    public long getMaxBigMemoryBytes() {
        if (maxBigMemoryBytes < 0) maxBigMemoryBytes =  GIGABYTES;
        return maxBigMemoryBytes;
    }

    public void setOverflowToDisk(boolean b) {
        overflowToDisk = b;
    }

    public boolean isOverflowToDisk() {
        return overflowToDisk;
    }

    /**
     * Synchronized so that concurrent callers never receive the same id.
     */
    public synchronized Object getXMLStoreId() {
        curStoreId++;
        return new Integer(curStoreId);
    }

    /**
     * Trace output reports free memory in millions of bytes and tier sizes in thousands of bytes.
     */
    public synchronized void put(Object xstoreId, Object payload) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcache about to put: "+xstoreId);
            System.out.println("    free memory: "+Runtime.getRuntime().freeMemory()/1000000+"M");
            Cache c = getWorkingCache();
            System.out.println(
                    "    cache status: \n"+
                    "    on heap count/size: "+c.getMemoryStoreSize()+"/"+c.calculateInMemorySize()/1000+"k\n"+
                    "    offheap count/size: "+c.getOffHeapStoreSize()+"/"+c.calculateOffHeapSize()/1000+"k\n"+
                    "    ondisk count/size: "+c.getDiskStoreSize()+"/"+c.calculateOnDiskSize()/1000+"k\n"+
                    "");
        }
        if (!cacheEnabled) throw new NotOperationalCachingEcxception();
        Cache c = getWorkingCache();
        Element e = new Element(xstoreId,payload);
        c.put(e);
        // Off-heap usage is sampled right after each put, so the peak reflects sizes seen when
        // partitions were stored.
        updatePeakBigMemoryUsage();
        putCount++;
    }

    public synchronized Object getAndRemove(Object xstoreId) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcache getAndRemove: "+xstoreId);
            System.out.println("    free memory: "+Runtime.getRuntime().freeMemory()/1000000+"M");
        }
        if (!cacheEnabled) throw new NotOperationalCachingEcxception();
        Cache c = getWorkingCache();
        Element e = c.removeAndReturnElement(xstoreId);
        // Counted even when the id is missing, before the error is thrown.
        getCount++;
        if (e==null) throw new UnexpectedCachingError("Partition "+xstoreId+" cannot be located in the cache.");
        return e.getValue();
    }

    /**
     * Unlike the other accessors, this is a silent no-op when the cache is disabled, and it does
     * not report a missing id.
     */
    public void remove(Object xstoreId) {
        if (!cacheEnabled) return;
        Cache c = getWorkingCache();
        c.remove(xstoreId);
    }

    /**
     * Reads without removing, so the partition stays available for a later peek or getAndRemove.
     */
    public synchronized Object peek(Object xstoreId) {
        if (traceAccess) System.out.println("+++ XMLStoreEhcache peek: "+xstoreId);
        if (!cacheEnabled) throw new NotOperationalCachingEcxception();
        Cache c = getWorkingCache();
        Element e = c.get(xstoreId);
        if (e==null) throw new UnexpectedCachingError("Partition "+xstoreId+" cannot be located in the cache.");
       return e.getValue();
    }

    Cache getWorkingCache() {
        // Fallback used when no configured cache exists. It registers a default-configured
        // cache with the working manager on first use and reuses it afterwards.
        if (cache!=null) return cache;
        CacheManager cm = getWorkingCacheManager();
        Cache c = cm.getCache("is-xml-fallback-cache");
        if (c==null) {
            cm.addCache("is-xml-fallback-cache");
            c = cm.getCache("is-xml-fallback-cache");
        }
        return c;
    }

    /**
     * Creates a default-configured CacheManager on first use and keeps it in cacheMan, so later
     * calls reuse it.
     */
    CacheManager getWorkingCacheManager() {
        if (cacheMan!=null) return cacheMan;
        cacheMan = new CacheManager();
        return cacheMan;
    }

    /**
     * Shuts down with waiting; destroyImmediate passes false instead. Both clear the global
     * instance, so the next create builds a new one.
     */
    public static void destroy() {
        if (globalStore!=null) globalStore.shutdown();
        globalStore=null;
    }

    public static void destroyImmediate() {
        if (globalStore!=null) globalStore.shutdown(false);
        globalStore=null;
    }

    public void shutdown() {
        shutdown(true);
    }

    @Override
    public void shutdown(boolean wait) {
        // Does nothing before initialize. The base class is shut down first, the flag is then set,
        // and the cache and manager are released under the lock only when caching was enabled,
        // with flush running before dispose.
        if (!isInit()) return;
        super.shutdown(wait);
        setShuttingDown();
        synchronized(this) {
            if (cacheMan!=null && isCacheEnabled()) {
                cache.flush();
                cache.dispose();
                cacheMan.shutdown();
                cache = null;
                cacheMan = null;
                cacheEnabled = false;
            }
            setThrottleHeapUsage(false);

            curStoreId = 0;
        }
    }

    public static XMLStoreEhcacheImpl getGlobalStore() {
        return globalStore;
    }

    public int getWriteCount() {
        return putCount;
    }

    public int getReadCount() {
        return getCount;
    }

    String initFailureMessage;

    public String getInitializationFailureMessage()
    {
        return this.initFailureMessage;
    }

    @Override
    public synchronized boolean initialize()
    {
        // A second call returns the earlier outcome without retrying, and this includes a failed
        // setup.
        if (isInit()) return cacheEnabled;
        initFailureMessage = null;
        if (useCache) {
            try {
                cacheConfig.setName("is-xml-cache");
                // Off-heap needs both the flag and an explicitly set positive size, for example
                // setBigMemoryBytes(209715200) with big memory on.
                if (useBigMemory && maxBigMemoryBytes>0) {
                    cacheConfig.setMaxBytesLocalOffHeap(Long.valueOf(getMaxBigMemoryBytes()));
                    cacheConfig.setOverflowToOffHeap(true);
                }

                DiskStoreConfiguration dsc = new DiskStoreConfiguration();
                // Each disk-backed store gets its own swap path; LOCALTEMPSWAP keeps spilled
                // entries only for the life of the cache.
                if (overflowToDisk) {
                    diskpathCount++;
                    dsc.setPath("tempXMLcache"+diskpathCount);
                    config.addDiskStore(dsc);
                    PersistenceConfiguration ps = new PersistenceConfiguration();
                    cacheConfig.addPersistence(ps.strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP));
                }
                // One entry stays on heap and further entries go to off-heap or disk; eternal
                // disables time-based expiry, so partitions stay until they are removed or
                // evicted.
                cacheConfig.setMaxEntriesLocalHeap(1);
                cacheConfig.setEternal(true);
                cache = new Cache(cacheConfig);
                CacheEventListenerAdapter cae = null;
                // With big memory on, each evicted key is printed to standard output.
                if (useBigMemory) {
                    cae = new CacheEventListenerAdapter() {
                        public void notifyElementEvicted(Ehcache c, Element e) {
                            System.out.println("*** Element evicted: "+e.getObjectKey());
                        }
                    };
                    cache.getCacheEventNotificationService().registerListener(cae);
                }
                // The cache is built from cacheConfig and only then registered with a manager
                // created from config. cacheEnabled and heap throttling are switched on last, once
                // setup has succeeded.
                cacheMan = new CacheManager(config);
                cacheMan.addCache(cache);
                cacheEnabled = true;
                setThrottleHeapUsage(true);
            }
            catch (Exception e) {
                // On any failure the message is kept for getInitializationFailureMessage, the
                // manager is shut down with its own errors ignored, and the store remains in a
                // disabled state.
                initFailureMessage = e.getLocalizedMessage();
                if (cacheMan!=null) {
                    try {
                        cacheMan.removalAll();
                        cacheMan.shutdown();
                    }
                    catch (Exception e2) { } // cleanup failures are ignored
                    cacheMan=null;
                    cache=null;
                }
                if (cache!=null) cache = null;
                cacheEnabled=false;
            }
        }
        // Runs on success, on failure and with caching off, so the store counts as initialized in
        // every case.
        super.initialize();
        return cacheEnabled;
    }

    /**
     * Ignored once initialized, because the cache layout is fixed by initialize.
     */
    public void setUseBigMemory(boolean use) {
        if (isInit()) return;
        useBigMemory=use;
    }

    public void setUseCache(boolean use) {
        if (isInit()) return;
        useCache = use;
    }

    public synchronized boolean isShuttingDown() {return shutdownInProgress; }

    public synchronized void setShuttingDown() {shutdownInProgress=true; }

    /**
     * Checks off-heap, then disk, then heap, and returns the first tier that holds the id (3, 4 or
     * 2); 0 means there is no cache or the id was not found.
     */
    public int getStatus(Object id)
    {
        if (cache==null) return 0;
        // 3: off heap, 4: on disk, 2: on heap, 0: no status
        if (cache.isElementOffHeap(id)) return 3;
        if (cache.isElementOnDisk(id)) return 4;
        if (cache.isElementInMemory(id)) return 2;
        return 0;
    }


    public synchronized long getPeakBigMemoryUsage() {
        return peakBigMemoryUsage;
    }

    public synchronized void setPeakBigMemoryUsage(long pm) {
        peakBigMemoryUsage = pm;
    }

    public synchronized long getCurrentBigMemoryUsage() {
        return getWorkingCache().calculateOffHeapSize();
    }

    /**
     * Keeps the largest off-heap size seen; ParsingManager.restart copies it to the new store with
     * setPeakBigMemoryUsage.
     */
    public synchronized void updatePeakBigMemoryUsage() {
        long x = getWorkingCache().calculateOffHeapSize();
        if (x>peakBigMemoryUsage) peakBigMemoryUsage = x;
    }

}
