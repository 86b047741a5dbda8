package com.wm.lang.flow;

/**
 * FlowBranch.
 */
public class FlowBranch extends FlowSequence {
}
