package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerClientGroupExistsException;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;

/**
 * A specialized subclass of the BrokerTransport that allows direct access to the broker
 * by the dispatcher without using trigger, document etc...
 */
public  class BrokerAdminTransport extends ControlledBrokerTransport 
{
  public BrokerAdminTransport(BrokerTransportFactory btf, 
                              IData props, 
                              String tName) throws TransportException {
    // The value 3 is passed to the parent the same way reconnect passes it to createBrokerClient.
    super(btf, props, 3, tName);
  }
  
  /**
   * Perform a reconnect.  Note that for the admin transport
   * we do NOT need to create one or more service interfaces or listeners.
   */
  public void reconnect(BrokerTransportFactory factory, String tName) throws TransportException
  {
    // The tName argument is unused; only the stored connection properties are used.
    createBrokerClient(factory, _connectionProperties, 3);
  }

  /**
   * Create an instance admin client and its client group.
   * @param brokerHost
   * @param brokerName
   * @param clientId
   * @param clientGroup
   * @param appName
   * @param bconnDescriptor
   * @return the admin client
   * @exception BrokerException
   */
  protected BrokerClient createInstance(String brokerHost,
                                     String brokerName,
                                     String clientId,
                                     String clientGroup,
                                     String appName,
                                     BrokerConnectionDescriptor bconnDescriptor) throws BrokerException {

    BrokerAdminClient brokerClient = null;
    try {
      // Create the client group explicitly after connecting.
      brokerClient = BrokerAdminClient.newOrReconnectAdmin(brokerHost,
                                                           brokerName,
                                                           clientId,
                                                           clientGroup,
                                                           appName,
                                                           bconnDescriptor);
      // The group is created after connecting; if it already exists, the exception is ignored and
      // the client is still returned.
      brokerClient.createClientGroup(btf.getClientGroup(), 2, 3);
                       
    } 
    catch (BrokerClientGroupExistsException e) { /* group already exists */ }
	return brokerClient;
  }

}
