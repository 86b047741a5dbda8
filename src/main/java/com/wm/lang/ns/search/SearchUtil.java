package com.wm.lang.ns.search;

/**
 * SearchUtil.
 */
public class SearchUtil {
}
