/*
 * Declares no members, so English lookups get HttpMessageBundle's table unchanged.
 */
package com.wm.resources;

public class HttpMessageBundle_en extends HttpMessageBundle {

}
