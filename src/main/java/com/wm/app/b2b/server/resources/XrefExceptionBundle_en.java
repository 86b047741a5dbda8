package com.wm.app.b2b.server.resources;

/**
 * This class includes webMethods Message Codes and associated
 * error messages for the server.b2b.xref
 */
  public class XrefExceptionBundle_en extends XrefExceptionBundle {
}
