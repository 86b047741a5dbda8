package com.wm.app.b2b.server;

import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

import java.net.Socket;

/**
 * An interface used to determine the type of HTTP listener.  The listeners
 * must be one of:
 * <ul>
 * <li> normal - non-reverse invoke
 * <li> reverse - reverse invoke (external)
 * <li> internal normal - internal element
 * <li> internal reverse - internal reverse invoke element
 * </ul>
 * This interface if meant to represent all of those elements.  To determine the
 * type of listener, call one of the following:
 * <ul>
 * <li> {@link #isReverseInvokeListener}
 * <li> {@link #isRegularInternalListener}
 * <li> {@link #isReverseInvokeInternalListener}.
 * </ul>
 * To perform an action on disconnect for a specific request, call
 * {@link #handleConnectionClose} with the socket.
 * 
 */
public interface HTTPServerListenerIf {
  /**
   * Note that AUTH_BASIC has the value "none".
   */
  public static final String AUTH_BASIC = "none";
  public static final String AUTH_DIGEST = "digest";
  public static final String AUTH_CERT_REQUIRED = "require";
  public static final String AUTH_CERT_REQUESTED = "request";
  public static final String AUTH_KRB_REQUIRED = "requireKrb";
  /**
   * These are the allowed return values of getClientAuth.
   */
  public static final String AUTH_KRB_REQUESTED = "requestKrb";
  public static final String AUTH_ID_PROVIDER = "idProvider";


  /**
   * 
   * @return true is the listener is presents a TLS connection
   */
  boolean isSSL();

  /**
   * @return The SSL socket factory for server sockets when the {@link #isSSL} is true.  The
   *  socket factory may be null for other configurations
   */
  ISocketFactory getSocketFactory();

  /**
   * 
   * @return true if this listener is a reverse invoke (external) listener
   */
  boolean isReverseInvokeListener();
  
  /**
   * 
   * @return true if this internal element is a normal (internal) listener
   */
  boolean isRegularInternalListener();
  
  /**
   * 
   * @return true if this internal element is a reverse-invoke (internal) listener
   */
  boolean isReverseInvokeInternalListener();

  /**
   * Called when the connection is closed
   * @param socket
   */
  void handleConnectionClose(Socket socket);
  
  /**
   * 
   * @return true the listener is enables
   */
  boolean isEnabled();
  
  /**
   * 
   * @return The client authentication method to use
   */
  String getClientAuth();
  
  /**
   * 
   * @return The Id Provider name corresponding to the port
   */
  String getIdProvider();
  
  /**
   * @return The port used by the listener...
   */
  int getPort();

  /**
   * @return The settings for Kerberos
   */
  Values getKerberosSettings();

}
