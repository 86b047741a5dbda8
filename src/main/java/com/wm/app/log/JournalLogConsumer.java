package com.wm.app.log;

import java.util.Hashtable;

/**
 * Takes the entries of a journal log manager that pass its filters (a minimum level and,
 * when any are set, the product ids with their major codes) and hands them to its listener.
 */
public interface JournalLogConsumer {

    public void setListener(JournalLogListener listener);

    /** The minimum level, in log4j level values (INFO is 20000). */
    public void setFilterLevel(int level);

    public int getFilterLevel();

    /**
     * Lets through every entry of the product, whatever its major code.
     */
    public void addFilterProductId(String prodId);

    /** Lets through the product's entries with these major codes only (all for null or none). */
    public void addFilterProductId(String prodId, int[] majors);

    /**
     * Once no product ids are left, no product filter applies and only the level filter is
     * checked.
     */
    public void removeFilterProductId(String prodId);

    /** The product ids let through, each with its int[] of major codes (empty for all). */
    public Hashtable getFilterProductIds();

    /** Reports that the listener could not write an entry. */
    public void failureNotify(Exception e);
}
