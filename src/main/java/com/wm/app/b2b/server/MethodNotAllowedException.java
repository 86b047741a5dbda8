/*
 * Reports a disallowed method as an AccessException, either with the fixed text "Method Not
 * Allowed" or with a bundle class, key, source id and optional substitutions passed straight to
 * the superclass.
 */
package com.wm.app.b2b.server;

import java.util.ResourceBundle;

public class MethodNotAllowedException extends AccessException
{
  private static final long serialVersionUID = 1L;

  public MethodNotAllowedException()
  {
    super("Method Not Allowed");
  }

  public MethodNotAllowedException(Class<ResourceBundle> bundleClass, String bundleKey, String sourceId)
  {
    super(bundleClass, bundleKey, sourceId);
  }

  public MethodNotAllowedException(Class<ResourceBundle> bundleClass, String bundleKey, String sourceId, Object[] subs)
  {
    super(bundleClass, bundleKey, sourceId, subs);
  }
}
