package com.wm.lang.ns.search;

/**
 * Input.
 */
public class Input {
}
