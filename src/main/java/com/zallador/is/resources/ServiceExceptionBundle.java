/*
 * Maps three numeric string keys to generic parameter-error patterns for service exceptions.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

public class ServiceExceptionBundle extends B2BListResourceBundle
{

  protected Object[][] getContents()
  {
    return contents;
  }

  /**
   * The keys are the strings 1, 2 and 3, and callers find messages through these constants.
   */
  public static final String PARAM_REQD = String.valueOf(1);
  public static final String ARRAY_PARAM_REQD = String.valueOf(2);
  public static final String INVALID_PARAM_TYPE = String.valueOf(3);

  /**
   * INVALID_PARAM_TYPE needs three arguments: the name, the expected type and the actual type.
   */
  static final Object[][] contents = { { PARAM_REQD, "{0} is required." },
      { ARRAY_PARAM_REQD, "At least one {0} is required." },
      { INVALID_PARAM_TYPE, "{0} is the wrong type. It should be {1}, but is {2}." } };
}
