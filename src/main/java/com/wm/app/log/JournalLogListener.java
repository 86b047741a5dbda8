package com.wm.app.log;

/**
 * Receives the entries a journal log consumer lets through.
 */
public interface JournalLogListener {

    /**
     * Called only for entries that passed the consumer's filters.
     */
    public void processEntry(JournalLogEntry entry);
}
