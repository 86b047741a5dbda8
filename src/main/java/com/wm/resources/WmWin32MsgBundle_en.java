/*
 * Serves as the English-locale bundle, inheriting every alias and NT Challenge Response message
 * from WmWin32MsgBundle.
 */
package com.wm.resources;

public class WmWin32MsgBundle_en extends WmWin32MsgBundle
{
}
