package com.wm.lang.flow;

/**
 * FlowState.
 */
public class FlowState {
}
