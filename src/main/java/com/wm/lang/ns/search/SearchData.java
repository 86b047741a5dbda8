package com.wm.lang.ns.search;

/**
 * SearchData.
 */
public class SearchData {
}
