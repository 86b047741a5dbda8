/*
 * Empty English-locale subclass that inherits every AccessExceptionBundle entry unchanged.
 */
package com.wm.app.b2b.server.resources;

public class AccessExceptionBundle_en extends AccessExceptionBundle {
}
