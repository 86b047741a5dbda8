package com.wm.app.log;

/**
 * Connects the producers of log entries with the consumers that write them.
 */
public interface JournalLogManager {

    public JournalLogProducer createProducer();

    public JournalLogConsumer createConsumer();

    /**
     * Told whenever a consumer of this manager fails to write.
     */
    public void registerFailureNotify(JournalLogFailureListener listener);
}
