/*
 * Maps the single code "9201" to a message that names the unknown service in {0}, under component
 * "S" and facility 26.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class UnknownServiceExceptionBundle extends B2BListResourceBundle {
  // UnknownServiceException message codes

  public static final String UNKNOWN_SERVICE = String.valueOf(9201);

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() {
    return 26;
  }

  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = {

  {UNKNOWN_SERVICE,"Unknown service: {0}"},

  };
}
