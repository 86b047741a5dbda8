/*
 * Serves as the English-locale bundle, inheriting every message key and text from WmRootMsgBundle
 * unchanged.
 */
package com.wm.resources;

public class WmRootMsgBundle_en extends WmRootMsgBundle
{
}
