package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogProducer;

/**
 * A producer of a basic log manager: each entry is handed to every consumer at once.
 */
public class BasicLogProducer implements JournalLogProducer {

    protected final BasicLogManager manager;

    public BasicLogProducer(BasicLogManager manager) {
        this.manager = manager;
    }

    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level,
            String dfltTxt, Object[] parms) {
        logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms, true);
    }

    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level,
            String dfltTxt, Object[] parms, boolean lookupByMajor) {
        BasicLogEntry e = new BasicLogEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms, lookupByMajor);
        // The system id is set before publishing so every consumer sees the manager's id.
        e.setSystemId(manager.getId());
        manager.publish(e);
    }

    /**
     * True whenever any consumer exists; bundle and codes are not looked at.
     */
    public boolean anyListeners(String bundle, int majorCode, int minorCode) {
        return manager.hasConsumers();
    }
}
