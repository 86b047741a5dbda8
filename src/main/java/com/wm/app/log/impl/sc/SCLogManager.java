package com.wm.app.log.impl.sc;

import com.webmethods.sc.logging.log4j.GlobalizedEvent;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.basic.BasicLogConsumer;
import com.wm.app.log.impl.basic.BasicLogManager;

/**
 * The common-logging journal log manager: entries travel as globalized events to the consumers,
 * which hand them to log4j loggers named after the product and facility.
 */
public class SCLogManager extends BasicLogManager {

    public SCLogManager(String id) {
        super(id);
    }

    public JournalLogProducer createProducer() {
        return new SCLogProducer(this);
    }

    public JournalLogConsumer createConsumer() {
        SCLogConsumer c = new SCLogConsumer(this);
        consumers.add(c);
        return c;
    }

    void publish(String logger, GlobalizedEvent ev, JournalLogEntry entry) {
        // Consumers of other kinds get only the plain entry, without the logger name or event.
        for (BasicLogConsumer c : consumers) {
            if (c instanceof SCLogConsumer)
                ((SCLogConsumer) c).deliver(logger, ev, entry);
            else
                c.deliver(entry);
        }
    }

    /**
     * Redeclared here so SCLogProducer, in this package, can call it; the protected member of
     * BasicLogManager is out of its reach.
     */
    protected boolean hasConsumers() {
        return super.hasConsumers();
    }
}
