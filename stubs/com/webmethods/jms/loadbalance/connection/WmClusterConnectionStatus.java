package com.webmethods.jms.loadbalance.connection;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the JMS provider's cluster connection status: the hosts of the brokers the
 * cluster connection currently reaches.
 */
public class WmClusterConnectionStatus {

    private final List<String> activeBrokers;

    WmClusterConnectionStatus(List<String> activeBrokers) {
        this.activeBrokers = Collections.unmodifiableList(activeBrokers);
    }

    public List<String> getActiveBrokers() {
        return activeBrokers;
    }
}
