package com.wm.lang.flow;

/**
 * FlowInvoke.
 */
public class FlowInvoke extends FlowElement {
}
