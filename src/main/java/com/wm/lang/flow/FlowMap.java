package com.wm.lang.flow;

/**
 * FlowMap.
 */
public class FlowMap extends FlowSequence {
}
