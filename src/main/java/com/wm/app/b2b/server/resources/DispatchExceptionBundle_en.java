/*
 * Empty English-locale subclass of DispatchExceptionBundle that declares no entries of its own.
 */
package com.wm.app.b2b.server.resources;

public class DispatchExceptionBundle_en extends DispatchExceptionBundle {
}
