/*
 * Logs a namespace that the API portal refused, taking it from the first detail and ignoring the
 * connection.
 */
package com.zallador.is.metadata.apiportal.exception;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public class InvalidNamespaceException extends AbstractException {

  private static final long serialVersionUID = 1L;

  public InvalidNamespaceException(APIPortalConnection connection, String... details) {

    super(connection, details);
  }

  @Override
  protected void log(APIPortalConnection connection, String... details) {

    // With no details, details[0] throws ArrayIndexOutOfBoundsException while the exception is
    // still being constructed.
    APLog.error(APMessageBundle.API_PORTAL_INVALID_NAMESPACE, details[0]);
  }
}
