package com.wm.lang.xql;

/**
 * XqlQuery.
 */
public class XqlQuery {
}
