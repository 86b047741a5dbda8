/*
 * Static helpers that pull required values from a service pipeline map and fail with a
 * ServiceException carrying a ServiceExceptionBundle message and the parameter key when a value is
 * absent, empty or of the wrong type.
 */
package com.zallador.is.util;

import com.zallador.is.resources.ServiceExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

public class ServicePipelineUtils {

  public static String getRequiredStrParam(IDataMap data, String paramKey) throws ServiceException {
    // Blank or missing values both come back null here and are rejected the same way.
    String str = data.getAsNonEmptyString(paramKey);
    if (str == null)
      throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey);
    return str;
  }
  
  public static String[] getRequiredStrArrayParam(IDataMap data, String paramKey)
      throws ServiceException {
    String[] array = data.getAsStringArray(paramKey);
    // A present but zero-length array counts as missing.
    if (array == null || array.length == 0)
      throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.ARRAY_PARAM_REQD,
          "", paramKey);
    return array;
  }

  public static Object getRequiredObjectParam(IDataMap data, String paramKey, Class<?> clazz)
      throws ServiceException {
    Object obj = data.get(paramKey);
    if (obj == null)
      throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD,
          "", paramKey);
    // Checked after the null test, so a missing value reports PARAM_REQD rather than a type
    // mismatch; the message gets the key, expected class and actual class.
    if (!clazz.isInstance(obj)) {
      throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.INVALID_PARAM_TYPE,
          "", new Object[] {paramKey, clazz.getName(), obj.getClass().getName()});
    }
    return obj;
  }

  /**
   * Always throws: a ServiceException is rethrown as is, any other Throwable is wrapped so callers
   * declare only ServiceException.
   */
  public static void throwAsServiceException(Throwable t) throws ServiceException {
    if (t instanceof ServiceException) {
      throw (ServiceException)t;
    } else {
      throw new ServiceException(t);
    }
  }
}
