package com.wm.lang.flow;

/**
 * FlowMapDelete.
 */
public class FlowMapDelete extends FlowElement {
}
