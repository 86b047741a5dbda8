package com.wm.lang.ns.search;

/**
 * Output.
 */
public class Output {
}
