package com.wm.lang.ns;

/**
 * ServicePathInfo.
 */
public class ServicePathInfo {
}
