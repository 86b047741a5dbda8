package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Invokes services through the ServiceManager.
 */
public class Client
{
  /**
   * Initialized with an "internal" session.
   */
  public Client()
  {
    InvokeState.setCurrentSession(new Session("(iclient)"));
  }

  /**
   * Perform a service invoke.
   */
  public Values invoke(String ifc, String svc, Values input)
    throws Exception
  {
    Values out = ServiceManager.invoke(NSName.create(ifc,svc), input, false);

    // if an exception occurred, its returned as private data
    Exception e = (Exception)out.getPrivate("$exception");
    if (e != null)
      throw e;

    return out;
  }
}
