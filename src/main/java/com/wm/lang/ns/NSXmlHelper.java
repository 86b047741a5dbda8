package com.wm.lang.ns;

/**
 * NSXmlHelper.
 */
public class NSXmlHelper {
}
