package com.wm.lang.ns;

/**
 * WmPathInfo.
 */
public class WmPathInfo {
}
