/*
 * Reports a failure to rebuild an XAResource from a recovery id. The constructors pass a cause, a
 * plain message, or a bundle class with its key, source id and substitution values up to
 * LocalizedException.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.util.LocalizedException;

public class ResourceResolutionException extends LocalizedException
{
  String msg;

  public ResourceResolutionException() {}

  public ResourceResolutionException(Throwable t)
  {
    super(t);
  }

  public ResourceResolutionException(String msg)
  {
    super(msg);
    // Only this constructor fills msg, so the other constructors leave it null.
    this.msg = msg;
  }

  public ResourceResolutionException(Class bundleClass, String bundleKey, String sourceId, String parameter)
  {
    super(bundleClass, bundleKey, sourceId, parameter);
  }

  public ResourceResolutionException(Class bundleClass, String bundleKey, String sourceId)
  {
    super(bundleClass, bundleKey, sourceId);
  }

  public ResourceResolutionException(Class bundleClass, String bundleKey, String sourceId, Object [] subs)
  {
    super(bundleClass, bundleKey, sourceId, subs);
  }

  public String getMessage()
  {
    return super.getMessage();
  }
}
