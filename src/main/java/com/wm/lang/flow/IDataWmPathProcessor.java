package com.wm.lang.flow;

/**
 * IDataWmPathProcessor.
 */
public class IDataWmPathProcessor {
}
