/*
 * Logs a publish error on the API portal with the connection's host followed by the first two
 * details.
 */
package com.zallador.is.metadata.apiportal.exception;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public class PublishException extends AbstractException {

  private static final long serialVersionUID = 1L;

  public PublishException(APIPortalConnection connection, String... details) {

    super(connection, details);
  }

  @Override
  public void log(APIPortalConnection connection, String... details) {

    APLog.error(APMessageBundle.API_PORTAL_PUBLISH_ERROR, connection.getHost(), details[0], details[1]);
  }
}
