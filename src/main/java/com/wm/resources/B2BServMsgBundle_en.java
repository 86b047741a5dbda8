/*
 * Declares no members, so English lookups get B2BServMsgBundle unchanged.
 */
package com.wm.resources;

public class B2BServMsgBundle_en extends B2BServMsgBundle {
}
