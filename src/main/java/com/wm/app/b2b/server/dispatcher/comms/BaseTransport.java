package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;

/**
 * This is the base class for all transports.
 */
public abstract class BaseTransport 
{
  /**
   * Establish a connection to a broker
   * @param factory A reference to the factory that created this transport.  This enables
   *        us to perform reconnects by looking up all the information required to
   *        create a new connection (e.g. passwords).
   * @param connectionProperties  The connection properties you wish to use.  This is of type IData so that
   *        we can support broker/non-broker connections
   * @exception TransportException
   */
  public abstract void reconnect(TransportFactory factory, IData connectionProperties) throws TransportException;


  /**
   * Disconnect from the broker
   * @exception TransportException
   */
  public abstract void disconnect() throws TransportException;


  /**
   * Check to see if the transport is still connected to the broker/receiver
   * @return boolean True if connected
   * @exception TransportException
   */
  public abstract boolean isConnected() throws TransportException;


  /**
   * Clean up and destroy all connections when the transport is no longer needed
   * @exception TransportException
   */
  public abstract void destroy() throws TransportException;
}
