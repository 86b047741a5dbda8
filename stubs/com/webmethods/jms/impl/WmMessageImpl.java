package com.webmethods.jms.impl;

/** Stand-in (skeleton). */
public class WmMessageImpl {
}
