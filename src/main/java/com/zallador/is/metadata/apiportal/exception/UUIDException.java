/*
 * Logs the API_PORTAL_UDPATE_ERROR message with the first two details and then the connection's
 * host.
 */
package com.zallador.is.metadata.apiportal.exception;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public class UUIDException extends AbstractException {

  private static final long serialVersionUID = 1L;

  public UUIDException(APIPortalConnection connection, String... details) {

    super(connection, details);
  }

  @Override
  protected void log(APIPortalConnection connection, String... details) {

    // Two details are required, because fewer make details[1] throw while the constructor runs.
    APLog.error(APMessageBundle.API_PORTAL_UDPATE_ERROR, details[0], details[1], connection.getHost());
  }
}
