package com.webmethods.jms;

/** Stand-in (skeleton). */
public interface WmConnectionFactory {
}
