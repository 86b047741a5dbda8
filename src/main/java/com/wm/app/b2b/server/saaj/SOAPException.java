package com.wm.app.b2b.server.saaj;

/**
 *
 * An exception that signals that a SOAP exception has occurred. A 
 * SOAPException object may contain a String that gives the 
 * reason for the exception, an embedded Throwable object, or 
 * both. This class provides methods for retrieving reason messages 
 * as well as for retrieving the embedded Throwable object.
 */
public class SOAPException extends javax.xml.soap.SOAPException {

  private Throwable _cause;
  private String _message;

  public SOAPException() {
    super();
    _cause = null;
    _message = null;
  }

  /**
   * The reason is kept in a field and not passed to super, so only getMessage, which is overridden
   * here, sees it.
   */
  public SOAPException(String reason) {
    _cause = null;
    _message = reason;
  }

  public SOAPException(String reason, Throwable cause) {
    _cause = cause;
    _message = reason;
  }

  public SOAPException(Throwable cause) {
    _cause = cause;
    _message = null;
  }

  /**
   * Returns the Throwable object embedded in this SOAPException if any, 
   * if there is none, null is  returned.
   * 
   * @return the embedded Throwable 
   */
  public Throwable getCause() {
    return _cause;
  }

  /**
   * Sets the cause of this SOAPException object to a new Throwable wrapping the given cause.
   * 
   * @param cause This may be null, indicating that the cause is nonexistent or unknown.
   * @return the new embedded Throwable
   * @see #getCause
   */
  public Throwable initCause(Throwable cause) {
    // Wraps the given cause in a new Throwable, so getCause returns that wrapper and not the
    // object passed in.
    _cause = new Throwable(cause);
    return _cause;
  }

  /**
   * Returns the reason embedded in this SOAPException object.
   * If this SOAPException object was not initialized with this reason then the 
   * Throwable object embedded if any, is used to derive an embedded reason.
   * If there is none, this method returns the empty string "".
   * 
   * @return A String describing the details of the exception occured ("" if there are none).
   */
  public String getMessage() {
    // Order of use: the reason, then the cause's message, then "". A cause whose message is null
    // makes this return null.
    return (_message == null) ? ((_cause == null) ? "" : _cause.getMessage()) : _message;
  }

}
