package com.wm.app.log;

/**
 * Told when a consumer could not write the log (a full disk, a closed stream...).
 */
public interface JournalLogFailureListener {

    /**
     * Called with the exception the consumer hit while writing.
     */
    public void failureNotify(Exception e);
}
