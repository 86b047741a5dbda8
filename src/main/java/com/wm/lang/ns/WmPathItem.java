package com.wm.lang.ns;

/**
 * WmPathItem.
 */
public class WmPathItem {
}
