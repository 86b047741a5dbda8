package com.wm.lang.ns.search;

/**
 * SearchCondition.
 */
public class SearchCondition {
}
