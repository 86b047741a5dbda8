package com.wm.lang.ns.search;

/**
 * DocBody.
 */
public class DocBody {
}
