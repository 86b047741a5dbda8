package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's store properties of a channel.
 */
public class nStoreProperties {

    private boolean performAutomaticMaintenance;

    public void setPerformAutomaticMaintenance(boolean b) {
        performAutomaticMaintenance = b;
    }

    nStoreProperties copy() {
        nStoreProperties c = new nStoreProperties();
        c.performAutomaticMaintenance = performAutomaticMaintenance;
        return c;
    }
}
