package com.wm.lang.flow;

/**
 * FlowMapInvoke.
 */
public class FlowMapInvoke extends FlowInvoke {
}
