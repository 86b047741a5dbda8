package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogListener;

import java.util.Hashtable;

/**
 * A consumer of a basic log manager: entries at or above the filter level, of the filtered
 * products when any are set, go to the listener.
 */
public class BasicLogConsumer implements JournalLogConsumer {

    protected final BasicLogManager manager;
    protected volatile JournalLogListener listener;
    /**
     * 20000 is INFO, so debug entries are dropped until a lower level is set.
     */
    protected volatile int filterLevel = 20000;
    /**
     * Empty means no product filter. An empty int[] stands for all major codes of that product.
     */
    protected final Hashtable<String, int[]> productIds = new Hashtable<String, int[]>();

    public BasicLogConsumer(BasicLogManager manager) {
        this.manager = manager;
    }

    public void setListener(JournalLogListener l) {
        listener = l;
    }

    public void setFilterLevel(int level) {
        filterLevel = level;
    }

    public int getFilterLevel() {
        return filterLevel;
    }

    public void addFilterProductId(String prodId) {
        addFilterProductId(prodId, null);
    }

    public void addFilterProductId(String prodId, int[] majors) {
        if (prodId != null)
            productIds.put(prodId, majors == null ? new int[0] : majors);
    }

    public void removeFilterProductId(String prodId) {
        if (prodId != null)
            productIds.remove(prodId);
    }

    public Hashtable getFilterProductIds() {
        // This is the live table, not a copy: changes the caller makes change the filter.
        return productIds;
    }

    public void failureNotify(Exception e) {
        manager.failureNotify(e);
    }

    /** The level of an entry in log4j values (entries may carry 0-10 or log4j values). */
    public static int log4jLevel(int level) {
        // Values of 1000 and up are already log4j levels. Examples: 0 -> 50000, 2 -> 30000, 5 ->
        // 10000, 8 -> 5000.
        if (level >= 1000)
            return level;
        if (level <= 0) return 50000;
        if (level == 1) return 40000;
        if (level == 2) return 30000;
        if (level == 3) return 20000;
        if (level <= 6) return 10000;
        return 5000;
    }

    /** True when the entry passes this consumer's level and product filters. */
    public boolean accepts(String productId, int major, int level) {
        if (log4jLevel(level) < filterLevel)
            return false;
        if (productIds.isEmpty())
            return true;
        // When a product filter is set, an entry without a product id never passes.
        int[] majors = productId == null ? null : productIds.get(productId);
        if (majors == null)
            return false;
        if (majors.length == 0)
            return true;
        for (int i = 0; i < majors.length; i++)
            if (majors[i] == major)
                return true;
        return false;
    }

    public void deliver(JournalLogEntry entry) {
        // The listener is read once, so a concurrent setListener(null) cannot land between the
        // check and the call.
        JournalLogListener l = listener;
        if (l != null && accepts(entry.getProductId(), entry.getMajor(), entry.getLevel()))
            l.processEntry(entry);
    }
}
