package com.wm.lang.flow;

/**
 * FlowExceptionHandler.
 */
public abstract class FlowExceptionHandler {
}
