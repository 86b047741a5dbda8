package com.wm.lang.flow;

/**
 * FlowRoot.
 */
public class FlowRoot extends FlowSequence {
}
