package com.wm.lang.ns.search;

/**
 * FlowBody.
 */
public class FlowBody {
}
