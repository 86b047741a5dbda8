package com.wm.lang.ns.search;

/**
 * Info.
 */
public class Info {
}
