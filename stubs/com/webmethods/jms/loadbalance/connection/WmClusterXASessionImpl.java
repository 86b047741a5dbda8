package com.webmethods.jms.loadbalance.connection;

/** Stand-in (skeleton). */
public class WmClusterXASessionImpl {
}
