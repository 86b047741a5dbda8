package com.wm.lang.ns;

/**
 * NSRecordWmPathProcessor.
 */
public class NSRecordWmPathProcessor {
}
