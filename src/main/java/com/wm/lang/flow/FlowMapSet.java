package com.wm.lang.flow;

/**
 * FlowMapSet.
 */
public class FlowMapSet extends FlowElement {
}
