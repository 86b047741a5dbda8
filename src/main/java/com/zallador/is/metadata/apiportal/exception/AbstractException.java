/*
 * Base for API portal failures that log themselves while being built: one constructor logs a
 * wrapped exception at once as an internal error, the other passes the connection and details to
 * an overridable log hook.
 */
package com.zallador.is.metadata.apiportal.exception;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public abstract class AbstractException extends Exception {

  private static final long serialVersionUID = 1L;

  public AbstractException(Exception e, String... details) {

    APLog.error(APMessageBundle.API_PORTAL_INTERNAL_ERROR, details, e.getMessage());
  }

  public AbstractException(APIPortalConnection connection, String... details) {

    // The hook runs inside this constructor, so overrides must not rely on fields of their own
    // subclass.
    log(connection, details);
  }

  /**
   * Hook for subclasses to log the failure; does nothing by default.
   */
  protected void log(APIPortalConnection connection, String... details) {

  }
}
