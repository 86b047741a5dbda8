package com.wm.lang.ns;

/**
 * TriggerPathInfo.
 */
public class TriggerPathInfo {
}
