package com.pcbsys.nirvana.nAdmin;

import com.pcbsys.foundation.drivers.configuration.fDriverConfig;

/**
 * Stand-in for the messaging admin library's nDriverStatus: wraps one interface configuration.
 */
public class nDriverStatus {

    private final fDriverConfig config;

    public nDriverStatus(fDriverConfig config) {
        this.config = config;
    }

    public fDriverConfig getConfig() {
        return config;
    }
}
