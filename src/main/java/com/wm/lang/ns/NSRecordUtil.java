package com.wm.lang.ns;

/**
 * NSRecordUtil.
 */
public class NSRecordUtil {
}
