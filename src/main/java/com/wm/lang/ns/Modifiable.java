package com.wm.lang.ns;

/**
 * Modifiable.
 */
public interface Modifiable {
}
