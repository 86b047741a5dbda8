package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;

import java.io.File;
import java.util.Iterator;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;

/**
 * Helpers over ehcache configurations: a cache's settings as a document (for comparing a local
 * and a distributed cache), the disk store folder of the server's own cache managers, and
 * whether a configuration uses off-heap (BigMemory) storage.
 */
public class EhcacheConfigUtil {

    private EhcacheConfigUtil() {
    }

    /** Puts the settings of the cache that decide its behaviour into the map. */
    public static void getCacheConfigIData(CacheConfiguration c, IDataMap m) {
        if (c == null)
            return;
        m.put("name", c.getName());
        m.put("eternal", String.valueOf(c.isEternal()));
        m.put("timeToLiveSeconds", String.valueOf(c.getTimeToLiveSeconds()));
        m.put("timeToIdleSeconds", String.valueOf(c.getTimeToIdleSeconds()));
        m.put("maxEntriesLocalHeap", String.valueOf(c.getMaxEntriesLocalHeap()));
        m.put("maxBytesLocalHeap", String.valueOf(c.getMaxBytesLocalHeap()));
        m.put("maxBytesLocalOffHeap", String.valueOf(c.getMaxBytesLocalOffHeap()));
        m.put("maxEntriesLocalDisk", String.valueOf(c.getMaxEntriesLocalDisk()));
        m.put("maxBytesLocalDisk", String.valueOf(c.getMaxBytesLocalDisk()));
        m.put("maxEntriesInCache", String.valueOf(c.getMaxEntriesInCache()));
        m.put("overflowToOffHeap", String.valueOf(c.isOverflowToOffHeap()));
        m.put("memoryStoreEvictionPolicy", String.valueOf(c.getMemoryStoreEvictionPolicy()));
        m.put("copyOnRead", String.valueOf(c.isCopyOnRead()));
        m.put("copyOnWrite", String.valueOf(c.isCopyOnWrite()));
        m.put("logging", String.valueOf(c.getLogging()));
        m.put("statistics", String.valueOf(c.getStatistics()));
        m.put("searchable", String.valueOf(c.isSearchable()));
        PersistenceConfiguration p = c.getPersistenceConfiguration();
        // A cache without a persistence configuration is written as "none".
        m.put("persistenceStrategy", p == null ? "none" : String.valueOf(p.getStrategy()));
        m.put("terracottaClustered", String.valueOf(c.isTerracottaClustered()));
        // Only clustered caches get the consistency key; for the others it is absent.
        if (c.isTerracottaClustered())
            m.put("terracottaConsistency", String.valueOf(c.getTerracottaConsistency()));
        m.put("transactionalMode", String.valueOf(c.getTransactionalMode()));
    }

    /**
     * The disk store folder of the server's own cache manager of that name, written with "/":
     * the cache folder under the JVM's temporary directory.
     */
    public static String getDiskStorePath(String cmName) {
        // "C:\Temp\" on Windows becomes "C:/Temp", giving "C:/Temp/cache/cm1". An unset property
        // gives "./cache/cm1", and "/" gives "/cache/cm1".
        String tmp = System.getProperty("java.io.tmpdir", ".").replace(File.separatorChar, '/');
        if (tmp.endsWith("/"))
            tmp = tmp.substring(0, tmp.length() - 1);
        return tmp + "/cache/" + cmName;
    }

    /** The text without any white space ("a, b" gives "a,b"). */
    public static String removeSpaces(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
            if (!Character.isWhitespace(s.charAt(i)))
                sb.append(s.charAt(i));
        return sb.toString();
    }

    /** True when the manager or one of its caches keeps data off the heap. */
    public static boolean hasBigMemory(Configuration config) {
        if (config == null)
            return false;
        // Off-heap bytes at the manager level are enough.
        if (config.getMaxBytesLocalOffHeap() > 0)
            return true;
        for (Iterator it = config.getCacheConfigurations().values().iterator(); it.hasNext();) {
            CacheConfiguration c = (CacheConfiguration) it.next();
            // The overflow flag counts only when it was set explicitly.
            if (c.getMaxBytesLocalOffHeap() > 0 || (c.isOverflowToOffHeapSet() && c.isOverflowToOffHeap()))
                return true;
        }
        // For the default cache only off-heap bytes count, not the overflow flag.
        CacheConfiguration d = config.getDefaultCacheConfiguration();
        return d != null && d.getMaxBytesLocalOffHeap() > 0;
    }
}
