package com.wm.lang.ns;

/**
 * NSWSDescriptor.
 */
public class NSWSDescriptor extends NSNode {
}
