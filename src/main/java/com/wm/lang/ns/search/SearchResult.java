package com.wm.lang.ns.search;

/**
 * SearchResult.
 */
public class SearchResult {
}
