/*
 * Holds the cache entries stored under one key, in index order, and keeps them in step with the
 * shared CacheStore. When that store is persistent, access() loads the entries under the key,
 * changes mark the list dirty, and release() writes a dirty list back and then empties it, so the
 * next access() reloads. When the store is not persistent, access, release and delete return at
 * once and the entries live only in memory.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.List;
import java.util.Vector;

public class CacheEntryList
{

    /**
     * Fetched once when the class is initialised, so every list uses the store ServerCache
     * returned at that moment.
     */
    private static CacheStore store = 
        ServerCache.getCacheStore();

    private List<CacheEntry> entries;
    private boolean loaded;
    private boolean dirty;
    private String key;

    public CacheEntryList(String key)
    {
        this(key, true);
    }

    public CacheEntryList(String key, boolean loaded)
    {
        entries = new Vector<CacheEntry>(1);
        this.key = key;
        JournalLogger.logDebugPlus(3, 9999, 16, "Create List key="+key);

        // A list created as not loaded gets its entries only on the first access() against a
        // persistent store.
        this.loaded = loaded;
    }

    public CacheEntryList(String key, Values v)
    {
        // Delegates with loaded set to true, so the given values count as already loaded and
        // access() does not fetch them again.
        this(key);
        setValues(v);
    }

    public void delete()
    {
        if (!store.isPersistent()) {
            return;
        }
        store.delete(key);
    }

    public void clear()
    {
        entries.clear();
    }

    public int size()
    {
        return entries.size();
    }

    public CacheEntry getAt(int i)
    {
        return entries.get(i);
    }

    public void access()
    {
        if (!store.isPersistent()) {
            return;
        }
        if (!loaded) {
            // A key with nothing stored gives null, which setValues ignores, leaving an empty list
            // still marked loaded.
            setValues(store.load(key));
            loaded = true;
        }
    }

    public void release()
    {
        if (!store.isPersistent()) {
            return;
        }
        if (loaded) {
            if (dirty) {
                store.store(key, getValues());
                dirty = false;
            }
            // Entries are dropped after any write-back, so an unloaded list holds none until the
            // next access().
            entries.clear();
            loaded = false;
        }
    }

    public void add(CacheEntry ce)
    {
        entries.add(ce);
        if (store.isPersistent()) {
            dirty = true;
        }
    }

    public void setAt(CacheEntry ce, int i)
    {
        entries.set(i, ce);
        // Unlike add and removeAt, a replacement marks the list dirty only while it is loaded.
        if (!store.isPersistent() || !loaded) {
            return;
        }
        dirty = true;
    }

    public void removeAt(int i)
    {
        entries.remove(i);
        if (store.isPersistent()) {
            dirty = true;
        }
    }
    
    /**
     * Linear scan by id; returns the first match's position, or -1 when no entry has that id.
     */
    private int getIndexForCacheEntry(final String id) {
    	int idx = 0;
    	for (CacheEntry ce : entries) {
    		if (ce.getId().equals(id)) {
    			return idx;
    		}
    		
    		idx++;
    	}
    	
    	return -1;
    }
    
    public void removeCacheEntry(CacheEntry ce) {
    	final String id = ce.getId();
    	
    	final int idx = getIndexForCacheEntry(id);
    	if (idx >= 0) {
    		entries.remove(idx);
            if (store.isPersistent()) {
                dirty = true;
            }   		
    	}
    }

    public void dirty()
    {
        this.dirty = true;
    }

    private Values getValues()
    {
        Values v = new Values();
        int len = size();
        for (int i=0; i<len; i++) {
            v.put(getAt(i).getValues());
        }
        return v;
    }

    private void setValues(Values v)
    {
        if (v == null) {
            return;
        }
        int len = v.size();
        for (int i=0; i<len; i++) {
            // Each element is read as the Values form of one entry, as getValues writes it.
            CacheEntry ce = new CacheEntry((Values)v.get(i));
            entries.add(ce);
        }
    }
    
    /**
     * Method creates a cache entry object from the first element of the Values object passed to this method.
     * This method is called while listing the cache elements.
     * @return the cache entry, or null if values is null
     */
    public static CacheEntry createCacheEntry(Values values) {
    	
    	CacheEntry entry = null;
    	if (values != null) {
    		// Only the first element is used.
    		Values cacheEntryValues = (Values) values.get(0);
    		entry = new CacheEntry(cacheEntryValues);
    	}
    	return entry;
    }

}
