package com.wm.lang.ns;

/**
 * UIDRegistry.
 */
public class UIDRegistry {
}
