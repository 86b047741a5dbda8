/*
 * Declares no members, so English lookups get WmPublicMsgBundle's table unchanged.
 */
package com.wm.resources;

public class WmPublicMsgBundle_en extends WmPublicMsgBundle {
}
