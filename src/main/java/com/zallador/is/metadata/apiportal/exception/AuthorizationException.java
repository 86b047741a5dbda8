/*
 * Logs a rejected login to the API portal with the connection's host, user name and tenant; the
 * details are passed up but not logged.
 */
package com.zallador.is.metadata.apiportal.exception;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public class AuthorizationException extends AbstractException {

  private static final long serialVersionUID = 1L;

  public AuthorizationException(APIPortalConnection connection, String... details) {

    super(connection, details);
  }

  @Override
  protected void log(APIPortalConnection connection, String... details) {

    // These getters turn a null field into an empty string, so none of the three values is logged
    // as null.
    APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH, connection.getHost(), connection.getUserName(),
        connection.getTenant());
  }
}
