/*
 * Static wrappers that look up OSGi services through the bundle context held by ISLauncher, which
 * is fetched again on every call. A caller gets a reference, passes it to getService, and hands it
 * back through ungetService when done.
 */
package com.zallador.is.osgi;

import com.zallador.osgi.is.launcher.ISLauncher;
import com.wm.app.b2b.server.ServiceException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class OSGiServiceHelper {
  public static BundleContext getBundleContext() {
    return ISLauncher.getContext();
  }

  public static ServiceReference getServiceReference(String clazz) {
    BundleContext context = getBundleContext();
    return context.getServiceReference(clazz);
  }

  public static ServiceReference getServiceReference(String clazz, String filter) throws ServiceException {
    try {
      BundleContext context = getBundleContext();
      ServiceReference[] serviceRefs = context.getServiceReferences(clazz, filter);

      if (serviceRefs == null) {
        return null;
      }
      // With several matches only the first array entry is returned; no match gives null.
      return serviceRefs[0];
    } catch (Exception ex) {
      // A bad filter and any other failure surface as ServiceException.
      throw new ServiceException(ex);
    }
  }

  public static Object getService(ServiceReference serviceRef) {
    BundleContext context = getBundleContext();
    return context.getService(serviceRef);
  }

  public static boolean ungetService(ServiceReference serviceRef) {
    BundleContext context = getBundleContext();
    return context.ungetService(serviceRef);
  }
}
