package com.webmethods.jms.loadbalance.connection.composite;

/** Stand-in (skeleton). */
public class WmCompositeClusterConnectionImpl {
}
