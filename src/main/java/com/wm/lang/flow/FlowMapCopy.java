package com.wm.lang.flow;

/**
 * FlowMapCopy.
 */
public class FlowMapCopy extends FlowElement {
}
