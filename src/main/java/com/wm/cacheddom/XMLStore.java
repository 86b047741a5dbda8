package com.wm.cacheddom;

/**
 * Where the partitions of large parsed XML documents are kept while the documents are in use:
 * each partition is stored under an id the store hands out.
 */
public interface XMLStore {

    /** A new id to store a partition under. */
    public Object getXMLStoreId();

    /**
     * Stores the partition under an id from getXMLStoreId.
     */
    public void put(Object xstoreId, Object payload);

    /** The partition, which the store then forgets. */
    public Object getAndRemove(Object xstoreId);

    /** The partition, which the store keeps. */
    public Object peek(Object xstoreId);

    /**
     * Drops the partition without returning it.
     */
    public void remove(Object xstoreId);

    /** Whether partitions can be stored at all. */
    public boolean isCacheEnabled();
}
