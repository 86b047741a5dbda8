/*
 * Logs a failed stream creation as an internal API portal error with one detail.
 */
package com.zallador.is.metadata.apiportal.exception;

public class StreamCreationException extends AbstractException {

  private static final long serialVersionUID = 1L;

  public StreamCreationException(Exception e, String detail) {

    super(e, detail);
  }
}
