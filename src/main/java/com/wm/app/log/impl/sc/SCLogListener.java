package com.wm.app.log.impl.sc;

import com.webmethods.sc.logging.log4j.GlobalizedEvent;

import org.apache.log4j.Level;

/**
 * Receives the entries a common-logging consumer lets through, as globalized events with their
 * log4j level and the name of the logger they belong to (product.major, e.g. ISS.0026).
 */
public interface SCLogListener {

    /**
     * Called on the logging thread, once per accepted entry.
     */
    public void processEntry(GlobalizedEvent inEvent, Level inLevel, String inLogger);
}
