package com.wm.lang.flow;

/**
 * FlowPathInfo.
 */
public class FlowPathInfo extends com.wm.lang.ns.ServicePathInfo {
}
