package com.wm.app.log;

import java.util.Hashtable;

/**
 * Writes the entries of a journal log consumer somewhere (the server log file, the console).
 */
public interface JournalLogHandler {

    public void destroy();

    /**
     * The same filters as JournalLogConsumer: a minimum level, and product ids with their major
     * codes.
     */
    public void setFilterLevel(int level);

    public int getFilterLevel();

    public void addFilterProductId(String prodId);

    public void addFilterProductId(String prodId, int[] majors);

    public void removeFilterProductId(String prodId);

    public Hashtable getFilterProductIds();
}
