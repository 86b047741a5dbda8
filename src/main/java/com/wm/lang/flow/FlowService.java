package com.wm.lang.flow;

/**
 * FlowService.
 */
public interface FlowService {
}
