package com.wm.lang.flow;

/**
 * FlowElement.
 */
public abstract class FlowElement {
}
