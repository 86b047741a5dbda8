/*
 * Caches the outputs of one service. Entries are grouped per id into lists and matched against the
 * call input. put stores a new entry or replaces one with the same input, and get returns the
 * output of the first unexpired entry whose input matches. sweepEntries walks every list, then
 * refreshes each expired entry through a prefetch invoke or removes it. The shared static store
 * holds each list under the key "service:id", and when that store is distributed, lists missing
 * locally are rebuilt from it. Each list is opened with access() and closed with release() or
 * delete().
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ServiceCache implementation
 *
 */
public class ServiceCacheImpl
    implements ServiceCache
{
    /**
     * One store is shared by every instance and read once when the class loads, along with its
     * persistence flag.
     */
    private static CacheStore store = ServerCache.getCacheStore();
    private static boolean isPersistent = store.isPersistent();

    /**
     * Keyed by the raw id without the service prefix; clearEntries replaces the whole map rather
     * than emptying it.
     */
    private ConcurrentHashMap<String, CacheEntryList>     entryLists;
    private Hashtable<String,Integer>                 svcIpModel;
    private NSName svcName;
    private boolean enabled;
    private long ttlInMillis;
    private int prefetchThreshold;

    /**
     * Hit counters keyed by each CacheEntry's own id, not the list id; prefetch decisions read
     * them and a successful prefetch resets them to zero.
     */
    private ConcurrentHashMap<String, InvokeCounter> cacheEntryInvokes;

    public ServiceCacheImpl(NSName svcName)
    {
        this.svcName = svcName;
        this.enabled = false;
        // Passing 0 selects the 15-minute default TTL.
        setTTL(0);
        // A negative threshold disables prefetching, so sweeps remove expired entries instead of
        // refreshing them.
        this.prefetchThreshold=-1;
        this.entryLists = new ConcurrentHashMap<String, CacheEntryList>(10);
        this.cacheEntryInvokes = new ConcurrentHashMap<String, InvokeCounter>();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTTL() {
        return ttlInMillis;
    }

    /**
     * Non-positive minutes fall back to 15 minutes, so setTTL(2) gives 120000 ms and setTTL(0)
     * gives 900000 ms; the 60L literal keeps the multiplication in long arithmetic.
     */
    public final void setTTL(int minutes){

        if (minutes > 0) {
            ttlInMillis = minutes * 60L * 1000L;
        } else {
            ttlInMillis = 15 * 60 * 1000L;
        }
    }

    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }
    
    public void setPrefetchThreshold(int threshold) {
        this.prefetchThreshold = threshold;
    }

    public void setServiceInputModel(Hashtable<String,Integer> svcIpSig) {
        this.svcIpModel = svcIpSig;
    }

    public Hashtable<String,Integer> getServiceInputModel() {
        return svcIpModel;
    }
    
    public synchronized void clearEntries() {
        clearEntries(true);
    }

    /**
     * Swaps in an empty map first, then deletes every list held in the old one; with a distributed
     * store it also deletes every stored key beginning with "svcName:", covering lists this node
     * never loaded.
     */
    public synchronized void clearEntries(boolean clearCacheStore) {
        ConcurrentHashMap<String, CacheEntryList>  tmp = entryLists;
        this.entryLists = new ConcurrentHashMap<String, CacheEntryList>(10);
        if (clearCacheStore) {
            Enumeration<CacheEntryList> buckets = tmp.elements();
            while (buckets.hasMoreElements()) {
                CacheEntryList bucket = buckets.nextElement();
                bucket.delete();
            }
            if (store.isDistributed()) {
                String[] keys = store.restore();
                if (keys != null && keys.length > 0) {
                    final String svcPrefix = makeKey("");
                    for (int i=0; i<keys.length; i++) {
                        String key = keys[i];
                        if (key.startsWith(svcPrefix)) {
                            CacheEntryList bucket = new CacheEntryList(key, false);
                            bucket.delete();
                        }
                    }
                }
            }
        }
        // The input model and hit counters are reset even when the store is left untouched.
        this.svcIpModel = null;
        cacheEntryInvokes.clear();
    }

    /**
     * With no local list, only the distributed copy is deleted, if one exists; otherwise the
     * stored values are loaded and the list is deleted, then the entry built from those values has
     * its counter and statistics dropped.
     */
    public synchronized void clearEntry(String id) {
        if (!enabled) {
            return;
        }

        CacheEntryList entryList = entryLists.get(id);
        String key = makeKey(id);
        if (entryList == null) {
            if (store.isDistributed() && store.cacheExists(key)) {
                entryList = new CacheEntryList(key, false);
                entryList.delete();
            }
            return;
        }

        Values values = store.load(key);

        if (values != null) {
            entryList.delete();
            final CacheEntry cacheEntry =
                CacheEntryList.createCacheEntry(values);
            deleteCacheEntry(cacheEntry);
        }
    }

    /**
     * Returns null on a miss, including when caching is disabled, no list exists, no unexpired
     * entry matches, or cloning fails.
     */
    public synchronized Values get(String id, Values input)
    {
        if (!enabled) {
            return null;
        }

        CacheEntryList entryList = entryLists.get(id);
        //if the entry does not exist in local cache
        if (entryList == null) {
            //if the cache is not distributed, we don't have
            //to do anything. Remember, we always load cache entries
            //in memory to process
            if (!store.isDistributed()) {
                logMessage("Cache Miss (hit list) for " + svcName + "(id=" + id
                        + ")");
                return null;
            }
            //if cache is distributed, then see if the entry exist in
            //distributed store
            final String key = makeKey(id);
            if (!store.cacheExists(key)) {
                logMessage("Cache Miss (hit list) for " + svcName + "(id=" + id
                        + ")");
                return null;
            }
            // Rebuilds the list from the distributed store and caches it locally, so later calls
            // skip the existence check.
            entryList = new CacheEntryList(key, false);
            entryLists.put(id, entryList);
        }

        // The list is opened before it is read; the miss and hit paths below release it.
        entryList.access();

        int len = entryList.size();
        if (len <= 0) {
            logMessage("Empty list for " + svcName + "(id=" + id + ")");
            return null;
        }

        if (len > 1) {
            logMessage("Get ListLen=" + len + " for " + svcName + "(id=" + id
                    + ")");
        }

        int i=0;
        CacheEntry entry = null;
        boolean isExpired = true;

        // Stops at the first entry that is unexpired and equal to the input; every other entry is
        // logged as expired or mismatched and leaves entry null.
        while (i < len) {
            entry = entryList.getAt(i++);
            if (!entry.isExpired() && entry.equals(input)) {
                isExpired = false;
                break;
            } else {
                if (entry.isExpired()) {
                    logMessage("Cache Miss for " + svcName + "(id=" + id
                    + ") is expired");                    
                }
                else {
                    logMessage("Cache missed due to different inputs:: "
                            + input.toString() + " -- vs. -- "
                            + entry.getInput().toString());
                }
                entry = null;
            }
        }

        if (entry == null) {
            logMessage("Cache Miss(Idx, cache entry) for " + svcName + "(id=" + id
                    + ")");
            entryList.release();
            return null;
        }

        // Expired entries are only served when prefetching is enabled
        if (prefetchThreshold<0 && isExpired) {
            logMessage("Cache Miss for " +  svcName + "(id=" + id
                + ") is expired");
            entryList.release();
            return null;
        }

        // The logged hit number is the count before this hit is added, plus one.
        final InvokeCounter invokeCounter = getInvokeCounter(entry.getId());
        logMessage("Cache Hit for " + svcName + "(id=" + id + ") [hits="
                + (invokeCounter.getInvokes() + 1) + "]");

        Statistics.cacheHit(svcName);

        Values out = entry.getOutput();
        invokeCounter.increment();

        // Without a persistent store the cached output lives in memory, so a deep copy is returned
        // to keep callers from changing the cached object; if the copy fails, the call counts as a
        // miss.
        if (!isPersistent) {
            try {
                // output of deep clone will be Values
                out = (Values)IDataUtil.deepClone(out);
            } catch (IOException ioe) {
                logMessage("Cloning failed for " + svcName + "(id=" + id + ")");
                return null;
            }
        }
        entryList.release();
        return out;
    }

    /**
     * Creates the counter on first use, starting at zero.
     */
    private InvokeCounter getInvokeCounter(String id) {
        InvokeCounter invokeCounter = cacheEntryInvokes.get(id);
        if (invokeCounter == null) {
            invokeCounter = addInvokeCounter(id);
        }
        return invokeCounter;
    }

    private InvokeCounter addInvokeCounter(String id) {
        InvokeCounter invokeCounter = new InvokeCounter();
        cacheEntryInvokes.put(id, invokeCounter);
        return invokeCounter;
    }

    /**
     * Creates the list on first use; if the input or output can't be persisted, the put is
     * dropped.
     */
    public synchronized void put(String id, Values input, Values output)
    {
        if (!enabled) {
            return;
        }

        logMessage("Put id=" + id);
        CacheEntryList entryList = entryLists.get(id);
        if (entryList == null) {
            entryList = new CacheEntryList(makeKey(id));
            entryLists.put(id, entryList);
        }

        CacheEntry entry = null;
        try {
            entry = new CacheEntry(input, output, ttlInMillis);
            // The counter is registered at zero before matching, so replacing an entry also
            // restarts its hit count.
            addInvokeCounter(entry.getId());
        } catch(NotPersistenceCapableException npce) {
            logMessage("Cache Entry not cacheable for " + npce.getMessage());
            return;
        }

        entryList.access();

        // Replaces the first entry with an equal input in place; e.g. two puts with the same input
        // leave one entry, and only the first put adds to the statistics.
        for (int i = 0; i < entryList.size(); i++) {
            CacheEntry cex = entryList.getAt(i);
            if (cex.equals(input)) {
                entryList.setAt(entry, i);
                logMessage("Cache Update id=" + id + " for " + svcName);
                entryList.release();
                return;
            }
        }

        entryList.add(entry);
        entryList.release();
        Statistics.addCacheEntry(svcName);
        logMessage("Cache Insert id=" + id + " for " + svcName);
    }

    public String toString() {
        return svcName + " " + entryLists.toString();
    }

    /**
     * For service "pkg.folder:svc" and id "42" the key is "pkg.folder:svc:42".
     */
    private String makeKey(String id) {
        StringBuffer sb = new StringBuffer(svcName.toString())
                          .append(":")
                          .append(id);
        return sb.toString();
    }

    /**
     * Splits at the last colon, so "pkg.folder:svc:42" gives "pkg.folder:svc"; the key must
     * contain a colon, or substring receives -1 and throws.
     */
    public static String getKeySvc(String key) {
        final int i = key.lastIndexOf(':');
        return key.substring(0,i);
    }

    /**
     * "pkg.folder:svc:42" gives "42".
     */
    public static String getKeyId(String key) {
        final int i = key.lastIndexOf(':');
        return key.substring(i+1);
    }

    /**
     * Rebuilds a list from stored values under the id part of the key, replacing any list already
     * held for that id.
     */
    public void restore(String key, Values v) {
        entryLists.put(getKeyId(key),
            new CacheEntryList(key, v));
    }

    public void sweepEntries() {

        // The service is resolved once and passed to every list so that prefetching can invoke it.
        final BaseService se = Namespace.getService(svcName);
        // An empty map means no entries remain, so the counters and the statistics for this
        // service are cleared.
        if (entryLists.size() == 0) {
            cacheEntryInvokes.clear();
            Statistics.clearCacheEntry(svcName);
        }
        else {
            Enumeration<String> ids = entryLists.keys();
            while (ids.hasMoreElements()) {
                sweepList(se, ids.nextElement(), entryLists);
            }
        }
    }

    /**
     * The statistics count is decremented even when entry is null.
     */
    private void deleteCacheEntry(CacheEntry entry) {
        if (entry != null) {
            final String id = entry.getId();
            cacheEntryInvokes.remove(id);
            logMessage("[Cache Sweep] Remove CacheEntry id="
                       + id + " for " + svcName);
        }
        Statistics.delCacheEntry(svcName);
    }

    /**
     * Returns true when the expired entry was refreshed and should stay in the list. It fires only
     * when prefetching is enabled and the entry reports that its hit count reaches the threshold.
     * The service is invoked with a clone of the stored input, then the entry gets the new output
     * and a fresh TTL, its counter is zeroed and the list is marked dirty.
     */
    private synchronized boolean prefetchCachedEntry(BaseService service, CacheEntry entry, String id) {
        CacheEntryList entryList = entryLists.get(id);
        if (entryList == null) {
            return false;
        }
        InvokeCounter invokeCounter = getInvokeCounter(entry.getId());
        // When prefetching is enabled and the entry has reached the threshold,
        // refresh its output instead of letting it be removed from the list.
        if (prefetchThreshold >= 0 &&
            entry.triggerPrefetch(prefetchThreshold, invokeCounter.getInvokes())) {
            final Values output = CacheManager.prefetchInvoke(service,
                    entry.getInput()!=null?(Values)entry.getInput().clone():null);
            if (output != null) {
                try {
                    entry.reset(output, ttlInMillis);
                    invokeCounter.setInvokes(0);
                    entryList.dirty();
                } catch (NotPersistenceCapableException e) {
                    logMessage("[Cache Sweep] Entry not cacheable for id=" + id + " for "+ svcName + " and object " + e.getMessage());
                    // An output that can't be persisted still reports true, so the entry stays in
                    // the list.
                    return true;
                }
                Statistics.prefetch(svcName);
                logMessage("[Cache Sweep] Reset id=" + id + " for " + svcName);
                return true;
            }
            else {
                // A null output falls through to false, so the sweep removes the entry.
                logMessage("[Cache Sweep] Failed to prefetch id=" + id + " for " + svcName);
            }
        }
        return false;
    }

    /**
     * Removes an evicted cache entry from the local list for the given id,
     * dropping the list once it is empty.
     */
    public void performEvictedCachedEntry(String id, Values values) {
        // The counter and statistics are dropped even when no entry can be built from the values;
        // a list left empty is removed from the map.
        CacheEntry entry = CacheEntryList.createCacheEntry(values);
        CacheEntryList entryList = entryLists.get(id);
        if (entryList == null) {
            return;
        }
        if (entry != null) {
            entryList.removeCacheEntry(entry);
        }
        deleteCacheEntry(entry);

        if (entryList.size() == 0) {
            entryLists.remove(id);
            logMessage("[Cache Sweep] Remove List for id=" + id + " for " + svcName);
        }
        else {
            entryList.release();
        }
    }

    /**
     * Registers an empty list for an id that has none yet; an existing list is kept.
     */
    public void addCacheEntry(String id) {
        if (!entryLists.containsKey(id)) {
            CacheEntryList entryList =
                new CacheEntryList(makeKey(id));
            entryLists.put(id, entryList);
        }
    }

    /**
     * Receives the map that sweepEntries is enumerating. A list left empty is removed from that
     * map and deleted from the store; otherwise it is released.
     */
    public synchronized void sweepList(final BaseService service, String id,
                                       Map<String, CacheEntryList> entryLists)
    {
        CacheEntryList entryList = entryLists.get(id);
        if (entryList == null) {
            return;
        }

        CacheEntry entry = null;
        entryList.access();
        for (int i = 0; i < entryList.size(); i++) {
            entry = entryList.getAt(i);

            if (entry.isExpired()) {
                // Expired entries are kept only if they were refreshed by a prefetch.
                if (!prefetchCachedEntry(service, entry, id)) {
                    entryList.removeAt(i);
                    deleteCacheEntry(entry);
                }
            }
        }

        if (entryList.size() == 0) {
            entryLists.remove(id);
            entryList.delete();
            logMessage("[Cache Sweep] Remove List for id="
                       + id + " for " + svcName);
        }
        else {
            entryList.release();
        }
    }

    private void logMessage(String msg) {
        JournalLogger.logDebugPlus(3, 9999, 16, msg);
    }

    /**
     * Holds a plain long without locking; it is incremented and reset inside the synchronized get
     * and prefetchCachedEntry.
     */
    private class InvokeCounter {
        private long invokes;

        InvokeCounter() {
            invokes=0L;
        }

        public long getInvokes() {
            return invokes;
        }

        public void setInvokes(long cnt) {
            this.invokes = cnt;
        }

        public void increment() {
            this.invokes++;
        }
    }
}
