package com.wm.lang.ns;

/**
 * DependencyManager.
 */
public abstract class DependencyManager {
}
