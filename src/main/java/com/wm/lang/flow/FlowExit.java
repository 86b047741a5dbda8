package com.wm.lang.flow;

/**
 * FlowExit.
 */
public class FlowExit extends FlowElement {
}
