package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.net.InetAddress;

/**
 * The interface definition for Server Listeners.
 */
public interface ServerListenerIf {

  /**
   * Access mode values returned by getIPAccessMode and accepted by setIPAccessMode.
   */
  public static final int IPACCESS_MODE_UNDEFINED = 0;
  public static final int IPACCESS_MODE_ALLOW = 1;
  public static final int IPACCESS_MODE_DENY = 2;

  /**
   * Get the alias for this port.
   */
  String getPortAlias();

  /**
   * Get the description/name for this listener.
   */
  String getDescription();

  /**
   * Get the port number for this listener.
   */
  int getPort();

  /**
   * Get the name of the protocol for this listener.
   */
  String getProtocol();

  /**
   * Starts up this listener.
   *
   * @exception com.wm.app.b2b.server.ServerListenerException If there is a problem with starting up
   */
  void startListening() throws ServerListenerException;

  /**
   * Is this listener running.
   */
  boolean isListening();

  /**
   * Method which tells a listener that a shutdown is imminent.
   */
  void preShutdown();

  /**
   * Method to stop a listener from listening.
   *
   * @exception com.wm.app.b2b.server.ServerListenerException If there is a problem with stopping
   */
  void stopListening() throws ServerListenerException;

  /**
   * Method to perform final cleanup of a ServerListener.
   *
   * @exception com.wm.app.b2b.server.ServerListenerException if there is an error that occurred during
   *     finish processing
   */
  void finish() throws ServerListenerException;

  /**
   * Get a string representation of the current state of the listener.
   */
  java.lang.String getStatus();

  /**
   * Whether this is the primary listener.
   */
  boolean isPrimary();

  /**
   * Optional set of properties for this listener.
   */
  Values getProperties();

  /**
   * Get the "key" assigned to this controller/listener.
   */
  java.lang.String getKey();

  /**
   * get the name of the package providing the service/setting
   */
  java.lang.String getPackage();

  /**
   * Get the unique ID associated with this listener.
   */
  java.lang.String getUniqueID();

  /**
   * Is this listener enabled or not (i.e., configured to run)
   */
  boolean isEnabled();

  /**
   * Is the given address allowed to connect to this listener.
   *
   * @param addr Address to check.
   */
  boolean isAccessAllowed(InetAddress addr);

  /**
   * Retrieve the current access control list for this listener.
   *
   * @param createDuplicate Supply a list with duplicate data if true, else supply
   *        live data - caller cannot change it.
   */
  java.lang.String[] getAccessList(boolean createDuplicate);

  /**
   * Returns true if the accesslist has been modified
   * (with setAccessList or deleteFromAccessList).
   */
  boolean hasAccessList();

  /**
   * Set the access list for this listener from the given list
   * of entries.
   *
   * @param newList A String array of said entries.
   *
   * @param appendVal Flag indicating whether list is to be appended
   */
  void setAccessList(java.lang.String[] newList, boolean appendVal);

  /**
   * Delete the given entry from the access list for this listener.
   *
   * @param entry An entry to lookup and delete from the current access list.
   *
   * @param deleteAll Flag indicating if *ALL* instances of address should be deleted.
   */
  void deleteFromAccessList(java.lang.String entry, boolean deleteAll);

  /**
   * Get the IP access mode for this listener.
   * Access mode can be UNDEFINED or DENY or ALLOW.
   */
  int getIPAccessMode();

  /**
   * Set the IP access mode for this listener.
   * Access mode can be  DENY or ALLOW or UNDEFINED.
   */
  void setIPAccessMode(int iPAccessMode);

  /**
   * Method to request an enable setting change for a ServerListener.
   */
  void setEnabled(boolean isEnabled);
}
