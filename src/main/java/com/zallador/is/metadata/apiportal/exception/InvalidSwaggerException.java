/*
 * Logs an invalid Swagger description for the API portal, giving the connection's host and the
 * first detail.
 */
package com.zallador.is.metadata.apiportal.exception;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public class InvalidSwaggerException extends AbstractException {

  private static final long serialVersionUID = 1L;

  public InvalidSwaggerException(APIPortalConnection connection, String... details) {

    super(connection, details);
  }

  @Override
  protected void log(APIPortalConnection connection, String... details) {

    // At least one detail is required, otherwise details[0] throws inside the constructor.
    APLog.error(APMessageBundle.API_PORTAL_INVALID_SWAGGER, connection.getHost(), details[0]);
  }
}
