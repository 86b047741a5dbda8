package com.wm.lang.flow;

/**
 * MapWmPathInfo.
 */
public class MapWmPathInfo extends com.wm.lang.ns.WmPathInfo {
}
