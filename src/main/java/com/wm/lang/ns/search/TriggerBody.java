package com.wm.lang.ns.search;

/**
 * TriggerBody.
 */
public class TriggerBody {
}
