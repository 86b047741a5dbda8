package com.wm.lang.flow;

/**
 * FlowSequence.
 */
public class FlowSequence extends FlowElement {
}
