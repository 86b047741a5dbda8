package com.wm.lang.flow.resources;

/**
 * FlowExceptionBundle.
 */
public class FlowExceptionBundle extends java.util.ListResourceBundle {
}
