package com.webmethods.jms;

/** Stand-in (skeleton). */
public class WmJMSFactory {
}
