package com.wm.util.coder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ReferenceManager used when documents are copied by encoding and decoding them in the same
 * JVM, often with different coder instances for the two steps (e.g. a message put on a queue and
 * read back): objects that cannot be written are kept in one table shared by all instances, so
 * the copy shares them with the original. The table keeps the most recent 100,000 references.
 */
public class DeepCloneReferenceManager implements ReferenceManager
{
    private static final int MAX = 100000;

    /**
     * With access order false the map keeps insertion order. Eviction therefore drops the oldest
     * put, not the least read, and putting an existing key again does not move it.
     */
    private static final Map<String, Object> refs = new LinkedHashMap<String, Object>(1024, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest)
        {
            // The oldest entry goes once a put makes 100,001. A later get of that key returns
            // null.
            return size() > MAX;
        }
    };

    public DeepCloneReferenceManager()
    {
    }

    public void put(String key, Object value) throws IOException
    {
        if (key == null)
            throw new IOException("null reference key");
        // The map is static and shared by every instance and thread, so each access locks it.
        synchronized (refs) {
            if (value == null)
                refs.remove(key);
            else
                refs.put(key, value);
        }
    }

    public Object get(String key) throws IOException
    {
        if (key == null)
            return null;
        synchronized (refs) {
            return refs.get(key);
        }
    }
}
