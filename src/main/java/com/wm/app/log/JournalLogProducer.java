package com.wm.app.log;

/**
 * Where log entries are written: the manager that made the producer hands each entry to its
 * consumers.
 */
public interface JournalLogProducer {

    /**
     * level is 0 (critical) to 4 and up (debug), or a log4j level value; see
     * JournalLogEntry.getLevel.
     */
    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level,
            String dfltTxt, Object[] parms);

    /**
     * As above; lookupByMajor says the bundle key is "major.minor" rather than the minor code alone.
     */
    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level,
            String dfltTxt, Object[] parms, boolean lookupByMajor);

    /** False when no consumer would take an entry of these codes, so building it can be skipped. */
    public boolean anyListeners(String bundle, int majorCode, int minorCode);
}
