package com.wm.cacheddom;

/**
 * Thrown when a document partition is stored or read while the XML store's cache is not
 * running (turned off, failed to start, or shut down).
 */
public class NotOperationalCachingEcxception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotOperationalCachingEcxception() {
        // One fixed message for every case; no cause or partition is carried.
        super("The XML document cache is not operational.");
    }
}
