/*
 * English variant that adds no rows, so every key resolves to ISMExceptionBundle's text.
 */
package com.wm.app.b2b.server.mon.resources;

public class ISMExceptionBundle_en extends ISMExceptionBundle {
}
