/*
 * Wraps one JMS connection for a ConnectionAlias and manages its life cycle.
 * createConnectionHandle picks a subclass by whether a cluster connection class can be loaded.
 * initConnection opens the connection through the alias's factory and records whether it is a
 * WmConnectionImpl or a Nirvana ConnectionImpl. startConnection starts it, optionally creates a
 * temporary queue and a ping destination, then marks the handle active; session creation,
 * keepAlive and getMetaData all gate on isAvailable. For WmConnectionImpl connections, protected
 * helpers open short-lived BrokerAdminClient or WmJMSAdmin clients to list, create and delete
 * destinations and edit client-group permissions, closing each client in a finally block.
 */
package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerFieldNotFoundException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.pcbsys.nirvana.nJMS.ConnectionImpl;
import com.webmethods.jms.WmJMSFactory;
import com.webmethods.jms.WmQueue;
import com.webmethods.jms.WmTopic;
import com.webmethods.jms.admin.WmJMSAdmin;
import com.webmethods.jms.admin.WmJMSAdminException;
import com.webmethods.jms.admin.WmJMSAdminFactory;
import com.webmethods.jms.impl.WmConnectionImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;

/**
 * Abstract base of ConnectionHandle7Impl and ConnectionHandle8Impl, which createConnectionHandle
 * chooses between; those subclasses implement the destination-administration methods and the
 * clusterNodes overload of createTransactedSession declared abstract below.
 */
abstract class ConnectionHandle {
	
    /**
     * Set by initConnection; the start, session and keep-alive methods assume it is already set,
     * and only close checks it for null.
     */
    protected Connection connection;
    
    /**
     * Created by startConnection only for connections that are not topic-only, and only when the
     * alias allows temporary queues; otherwise null, which getTemporaryQueue hands on to callers.
     */
    private TemporaryQueue tempQueue;
    
    /**
     * Part of the temporary queue's full name between the last '/' and the next '@'. listClients
     * uses it to leave this handle's own temporary queue out of queue listings; it stays null if
     * the name has no such shape.
     */
    private String tempQueueName;
    
    /**
     * True from the end of startConnection until stop; read by isActive, isAvailable and
     * isPublishingSuspended.
     */
    private boolean active = false;
    
    /**
     * Target of keepAlive's ping messages; while null, keepAlive only opens and closes a session.
     */
    private Destination pingDestination = null;
		
	/**
	 * Supplies credentials, client ID, transaction type, error resolver and the exception listener
	 * for the connection.
	 */
	protected ConnectionAlias _alias = null;
	
	/**
	 * Set by initConnection together with _isNirvana, so at most one of the two is true; both stay
	 * false for any other kind of connection.
	 */
	protected boolean _isWebMethods = false;
	
	protected boolean _isNirvana = false;

  private static final String PING_DESTINATION_PROPERTY = "watt.server.jms.connection.pingDestination";
  private static final String PING_DESTINATION_DEFAULT = "";
  /**
   * Read once when the class loads and trimmed. Empty disables message pings, the word temp in any
   * case selects the temporary queue, and any other value is looked up as a destination name
   * through the alias.
   */
  private static final String PING_DESTINATION = Config.getProperty(PING_DESTINATION_DEFAULT,
                                                                    PING_DESTINATION_PROPERTY).trim();
	
	/**
	 * Fixed by the static initializer and never changed afterwards; decides which subclass
	 * createConnectionHandle builds.
	 */
	private static boolean isBrokerClusteringAvailable;

	static {
		Object clusterClass = null;	
        // Only whether the class can be loaded matters. A ClassNotFoundException is swallowed,
        // leaving clusterClass null and the flag false.
        try {
			clusterClass = Class.forName("com.webmethods.jms.loadbalance.connection.WmClusterConnectionImpl");
        } catch (ClassNotFoundException e) {
        }        
        if (clusterClass != null) {
			isBrokerClusteringAvailable = true;
        } else {
			isBrokerClusteringAvailable = false;
        }				
	}	

	/**
	 * The choice depends only on the static flag, so every alias in this JVM gets the same
	 * subclass.
	 */
	static ConnectionHandle createConnectionHandle(ConnectionAlias alias) {
		if (!isBrokerClusteringAvailable) {
			return new ConnectionHandle7Impl(alias);
		} else {
			return new ConnectionHandle8Impl(alias);	
		}
	}
	
	ConnectionHandle(ConnectionAlias alias) {
		_alias = alias;
	}

	/**
	 * Must run before startConnection. The instanceof checks set the provider flags that
	 * isWebMethods, isBroker and isNirvana report.
	 */
	void initConnection(ConnectionFactory connectionFactory) throws Exception {
		connection = createConnection(connectionFactory, _alias._clientID);

		if (connection instanceof WmConnectionImpl) {
			_isWebMethods = true;
			_isNirvana = false;
		} else if (connection instanceof ConnectionImpl) {
			_isWebMethods = false;
			_isNirvana = true;
		} else {
			_isWebMethods = false;
			_isNirvana = false;
		}
	}
	
	/**
	 * Creates the connection
	 * @param connectionFactory the ConnectionFactory we should use to create the connection
	 * @param clientID the ClientID we should set for the connection
	 * @return the connection itself
	 * @throws Exception
	 */
	final Connection createConnection(ConnectionFactory connectionFactory, String clientID) throws Exception {
		Connection con = null;
		
		// transaction type 2 is XA
		if (_alias.getTransactionType() == 2) {
			// Credentials are passed when either the user or the password is non-empty, so a user
			// with an empty password still uses the two-argument call. Only when both are null or
			// empty is the no-argument form used. On the XA path the factory must also implement
			// XAConnectionFactory, or the cast throws ClassCastException.
			if (((_alias._jmsUser != null) && (_alias._jmsUser.length() > 0))
					|| ((_alias._jmsPass != null) && (_alias._jmsPass.length() > 0))) {
				con = ((XAConnectionFactory) connectionFactory).createXAConnection(_alias._jmsUser, _alias._jmsPass);
			} else {
				con = ((XAConnectionFactory) connectionFactory).createXAConnection();
			}
		} else {
			if (((_alias._jmsUser != null) && (_alias._jmsUser.length() > 0))
					|| ((_alias._jmsPass != null) && (_alias._jmsPass.length() > 0))) {
				con = connectionFactory.createConnection(_alias._jmsUser, _alias._jmsPass);
			} else {
				con = connectionFactory.createConnection();
			}
		}

		// The client ID is set only when one is given and the new connection does not already
		// carry one. JMS refuses a late setClientID with IllegalStateException; that is logged,
		// and the connection is still returned without the ID.
		if (clientID != null
				&& clientID.length() > 0
				&& ((con.getClientID() == null) || (con.getClientID().length() < 1))) {
			try {
				con.setClientID(clientID);
			} catch (javax.jms.IllegalStateException e) {
				Server.logError(e);
			}
		}
		return con;
	}

	/**
	 * Starts the connection
	 * @throws JMSException
	 */
	void startConnection() throws JMSException {
		// The alias is registered as exception listener before start, so failures from start
		// onward reach it.
		connection.setExceptionListener(_alias);
		connection.start();
		
		// create the internal temporary queue for non-topic connections
		// when the alias allows it
		if ((!(connection instanceof TopicConnection) || (connection instanceof QueueConnection)) && _alias.isTempQueueCreateAllowed()) {
			tempQueue = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
			// Cleared first so a name parsed during an earlier start does not survive if this
			// parse fails.
			tempQueueName = null;
			try {
				String tempQueueFullName = tempQueue.getQueueName();
				// Example: for the full name a/b/xyz@h, the last '/' is at index 3 and the '@'
				// after it at index 7, giving substring(4, 7) = xyz. Without a '/' past index 0,
				// or without a later '@', the field stays null.
				int slashIndex = tempQueueFullName.lastIndexOf("/");
				if (slashIndex > 0) {
					int atIndex = tempQueueFullName.indexOf("@", slashIndex); 
					if (atIndex > 0) {
						tempQueueName = tempQueueFullName.substring(slashIndex + 1, atIndex);
					}
				}
			} catch (Throwable t) {
				// queue name not in the expected format; leave tempQueueName unset
			}
		}

		if (!PING_DESTINATION.equals("")) {
      if (PING_DESTINATION.equalsIgnoreCase("temp")) {
        // If the temporary queue was not created, this assigns null and keepAlive falls back to
        // the session check.
        pingDestination = tempQueue;
      } else {
        try {
          // Lookup failures are only logged, so the connection still starts and keepAlive uses the
          // session check instead.
          pingDestination = _alias.getDestination(PING_DESTINATION, 0);
        } catch (ResourceUnavailableException rue) {
          JournalLogger.logError(96, 134, rue);
        } catch (JMSSubsystemException jmssse) {
          JournalLogger.logError(96, 134, jmssse);
        }
      }
    }
		// Set last, so the handle stays inactive if any earlier step threw.
		active = true;
	}

	/**
	 * Pings the provider or uses a temp session or ping message to keep the connection alive
	 * @exception JMSException
	 */
	void keepAlive() throws JMSException {
		// Does nothing when the handle is neither active nor its alias updating.
		if (isAvailable()) {
	        // WmConnectionImpl connections are pinged through their own ping call, whether or not
	        // a ping destination is configured.
	        if (connection instanceof WmConnectionImpl) {
	            ((WmConnectionImpl) connection).ping();
	        } else if(pingDestination == null) {
        		// Creating a session exercises the connection; a JMSException from creating or
        		// closing it reaches the caller.
        		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        		session.close();
        	} else if (pingDestination != null) {
        		Session pingSession = null;
        		MessageProducer pingProducer = null; 
        		try {
            		// A failure to create the session or producer, or to send, propagates. Close
            		// failures in the finally block are ignored, so they never hide the send
            		// result.
            		pingSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            		pingProducer = pingSession.createProducer(pingDestination);
            		Message pingMessage = pingSession.createMessage();
            		// Marks the message with a fixed JMS type so it can be told apart from
            		// application messages; it is sent non-persistent with default priority and
            		// time to live.
            		pingMessage.setJMSType("IS.pingMessage");        
        			pingProducer.send(pingMessage, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
        		} finally {
        			if (pingProducer != null) {
        				try { pingProducer.close(); } catch (JMSException je) { /* ignore */ }
        			}
        			if (pingSession != null) {
                		try { pingSession.close(); } catch (JMSException je) { /* ignore */ }
        			}        			
        		}
        	}
        }
	}
	
	ConnectionMetaData getMetaData() throws ResourceUnavailableException {
		// An unavailable handle and a provider failure both surface as
		// ResourceUnavailableException; the latter wraps the JMSException.
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] {_alias.getName()});
		}
		try {
			return connection.getMetaData();
		} catch (JMSException jmse) {
			throw new ResourceUnavailableException(jmse);  
		}
	}
	
	/**
	 * Creates a new session
	 * @param acknowledgeMode the acknowledgement mode to set for the session
	 * @return a new session
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	Session createSession(String asset, int acknowledgeMode) throws JMSSubsystemException, ResourceUnavailableException {
        return createSession(connection, acknowledgeMode);
    }
	
	/**
	 * Creates a new session
	 * @param con the connection to be used to create the session
	 * @param acknowledgeMode the acknowledgement mode to set for the session
	 * @return a new session
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	final Session createSession(Connection con, int acknowledgeMode) throws JMSSubsystemException, ResourceUnavailableException {
		// Same availability gate as the other session and metadata methods; the alias name goes
		// into the message.
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] {_alias.getName()});
		}
		// Only the standard JMS modes 1 to 3 (AUTO, CLIENT, DUPS_OK) are kept. Any other value,
		// such as 0, becomes CLIENT_ACKNOWLEDGE. The session is always non-transacted.
		if (acknowledgeMode < 1 || acknowledgeMode > 3) {
			acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
		}
		try {
			return con.createSession(false, acknowledgeMode);
		} catch (JMSException jmse) {
			// The alias's error resolver classifies the failure: fatal ones become
			// JMSSubsystemException, and all others become ResourceUnavailableException, including
			// when no resolver is set.
			if ((_alias.getErrorResolver() != null) && _alias.getErrorResolver().isFatal(jmse)) {
				throw new JMSSubsystemException(jmse);
			} else {
				throw new ResourceUnavailableException(jmse);
			}
		}
	}
	
	boolean isPublishingSuspended() {
		// Returns false for an inactive handle, for connections that are not WmConnectionImpl, and
		// when reading the state throws.
		if (active) {
	        if (connection instanceof WmConnectionImpl) {
	        	try {
					// publish process state 1 means suspended
					if (((WmConnectionImpl) connection).getPublishProcessState() == 1) {
						return true;
					}
				} catch (JMSException e) {
					// ignore
				}
	        }
        }
    	return false;
	}
	
	TransactedSession createTransactedSession(String asset) throws JMSSubsystemException, ResourceUnavailableException {
        return createTransactedSession(asset, connection);
    }
	
	TransactedSession createPolicyOverrideTransactedSession(String asset, String clusterNodes) throws JMSSubsystemException, ResourceUnavailableException {
		// This class rejects the cluster-node override outright with a fixed message.
		throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "createPolicyOverrideTransactedSession() not supported by this connection impl.");
    }
		
	TransactedSession createTransactedSession(String asset, Connection con) throws JMSSubsystemException, ResourceUnavailableException {
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] {_alias.getName()});
		}

		try {
			TransactedSession ts;
			// The XA branch needs con to be an XAConnection, which createConnection produces for
			// this transaction type. Otherwise a transacted session is opened; JMS ignores the
			// acknowledge mode for transacted sessions.
			if (_alias.getTransactionType() == 2) {
				XASession xasession = ((XAConnection) con).createXASession();
				ts = new TransactedSession(xasession);
			} else {
				Session session = con.createSession(true, Session.CLIENT_ACKNOWLEDGE);
				ts = new TransactedSession(session);
			}
			return ts;
		} catch (JMSException jmse) {
			// Same fatal/non-fatal split as createSession.
			if ((_alias.getErrorResolver() != null) && _alias.getErrorResolver().isFatal(jmse)) {
				throw new JMSSubsystemException(jmse);
			} else {
				throw new ResourceUnavailableException(jmse);
			}
		} catch (Throwable t) {
			throw new JMSSubsystemException(t);
		}
	}
	
	abstract TransactedSession createTransactedSession(String asset, String clusterNodes) throws JMSSubsystemException, ResourceUnavailableException;
	
	/**
	 * Returns the multi-send XA availability.
     * @return	false.
     */
	boolean isXAMultisendAvailable() {
		return false;
	}
	
	/**
	 * Destination administration declared for subclasses. The protected Connection-taking helpers
	 * below do this work for WmConnectionImpl connections and throw JMSSubsystemException for any
	 * other connection type.
	 */
	public abstract WmQueue createQueue(String queueName,
			boolean sharedState,
			boolean sharedStateOrdering,
			boolean priorityOrdering) throws JMSSubsystemException;

	public abstract WmTopic createTopic(String topicName) throws JMSSubsystemException;
	
	public abstract String[][] listDestinations() throws JMSSubsystemException;
	
	public abstract WmQueue[] listQueues() throws JMSSubsystemException;
	
	public abstract WmTopic[] listTopics() throws JMSSubsystemException;
	
	public abstract String[] listDurableSubscribers(String topicName) throws JMSSubsystemException;
	
	public abstract boolean isClusterFactory();

	public abstract void deleteQueue(String queueName) throws JMSSubsystemException; 

	public abstract void deleteTopic(String topicName) throws JMSSubsystemException; 

	/**
	 * Returns the temporary queue
	 * @return the temporary queue for this session 
	 * @throws ResourceUnavailableException 
	 */
	TemporaryQueue getTemporaryQueue() throws ResourceUnavailableException {
		// Throws only when unavailable. Otherwise returns null if startConnection made no
		// temporary queue or close has deleted it.
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] {_alias.getName()});
		}				
		
		if (tempQueue == null) {
			return null;
		} else {
			return tempQueue;
		}
	}
			
	boolean isWebMethods() {
		return _isWebMethods;
	}
	
	boolean isBroker() {
		// Reports the same flag as isWebMethods.
		return _isWebMethods;
	}
	
	boolean isNirvana() {
		return _isNirvana;
	}

	/**
	 * Returns the status flag of this connection
	 * @return true if the connection is active
	 */
	boolean isActive() {
		return active;
	}
	
	boolean isAvailable() {
		// An inactive handle still counts as available while its alias reports isUpdating, so
		// session creation, metadata and keepAlive are not refused during that time.
		if (active) {
			return true;
		} else {
			return _alias.isUpdating();
		}
	}
		
	/**
	 * Stops this connection i.e. sets the active status to false
	 * @see #isActive()
	 */
	void stop() {
		// The underlying connection stays open and started; only the availability checks see the
		// change.
		active = false;
	}

	/**
	 * Closes the connection
	 */
	void close() {
		// Deletion is skipped for Nirvana aliases. A failed delete is logged and leaves the field
		// set.
		if (!_alias.isNirvana() && (tempQueue != null)) {
			try {
				tempQueue.delete();
				tempQueue = null;
			} catch (JMSException ex) {
				JournalLogger.logError(56, 134,
									   JMSUtil.jmsExceptionToString(ex));
			}
		}
		
		// Runs whether or not the temporary queue delete succeeded, and before the connection is
		// closed.
		_alias.releasesContextResources();

		try {
			if (connection != null) {
				// The listener is removed first, so errors raised while stopping and closing are
				// not reported to the alias.
				connection.setExceptionListener(null);
				// stop the underlying connection unless it is a Nirvana connection
				if (!_alias.isNirvana()) {
					// A failing stop is ignored so close is still attempted; a failing close is
					// logged below.
					try { connection.stop(); } catch (JMSException je) { /* ignore */ }
				}
				connection.close();
			}
		} catch (JMSException ex) {
			JournalLogger.logError(56, 134,
								   JMSUtil.jmsExceptionToString(ex));
		}		
	}

	protected BrokerAdminClient getBrokerAdminWithClientGroup
			(WmConnectionImpl wmConnection)
			throws JMSSubsystemException {
		// The descriptor turns off priority ordering and connection sharing and turns on automatic
		// and forced reconnect. The admin client joins the factory's own client group under a
		// newly generated IS-prefixed client ID.
		BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();
		bcd.setPriorityOrdering(false);
		bcd.setAutomaticReconnect(true);
		bcd.setForcedReconnect(true);
		bcd.setConnectionShare(false);

		BrokerAdminClient adminClient = null;
		try {
			String broker = wmConnection.getBroker();
			// The host is everything after the first '@', so name@hostA:1234 gives hostA:1234.
			// Without an '@', indexOf returns -1 and the whole string is used.
			String brokerHost = broker.substring(broker.indexOf('@') + 1);
			String brokerName = wmConnection.getBrokerName();
			String clientGroup = wmConnection.getFactory().getClientGroup();
			String clientID = "IS" +  ConnectionAlias.generateUniqueID();
			boolean sslEncrypted = wmConnection.getFactory().getSSLEncrypted();
			String appName = wmConnection.getFactory().getApplication();
			// With SSL, the keystore settings and the alias password configure the certificate,
			// and shared event ordering is set to None. The store type strings must name a
			// KeystoreType or TruststoreType constant, or valueOf throws IllegalArgumentException.
			// Without SSL, user and password are sent only when both are non-blank after trimming.
			if (sslEncrypted) {
				bcd.setSSLEncrypted(sslEncrypted);
				String keyStore = wmConnection.getFactory().getSSLKeystore();
				String keyStoreType = wmConnection.getFactory().getSSLKeystoreType();
				String trustStore = wmConnection.getFactory().getSSLTruststore();
				String trustStoreType = wmConnection.getFactory().getSSLTruststoreType();
				bcd.setSSLCertificate(keyStore, trustStore, KeystoreType.valueOf(keyStoreType), TruststoreType.valueOf(trustStoreType), _alias._jmsPass);
				bcd.setSharedEventOrdering("None");
			} else {
				if (_alias._jmsUser != null && _alias._jmsPass != null && _alias._jmsUser.trim().length() > 0 && _alias._jmsPass.trim().length() > 0) {
					bcd.setAuthInfo(_alias._jmsUser, _alias._jmsPass);
				}
			}
			adminClient = new BrokerAdminClient(brokerHost, brokerName, clientID, clientGroup, appName, bcd);
		} catch (BrokerException be) {
			throw new JMSSubsystemException(be);
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		}
		return adminClient;
	}
	
	protected BrokerAdminClient getBrokerAdminWithAdminGroup
			(WmConnectionImpl wmConnection)
			throws JMSSubsystemException {
		// Same setup as getBrokerAdminWithClientGroup, except that the admin client joins the
		// fixed admin client group.
		BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();
		bcd.setPriorityOrdering(false);
		bcd.setAutomaticReconnect(true);
		bcd.setForcedReconnect(true);
		bcd.setConnectionShare(false);

		BrokerAdminClient adminClient = null;
		try {
			String broker = wmConnection.getBroker();
			String brokerHost = broker.substring(broker.indexOf('@') + 1);
			String brokerName = wmConnection.getBrokerName();
			String clientGroup = "admin";
			String clientID = "IS" +  ConnectionAlias.generateUniqueID();
			boolean sslEncrypted = wmConnection.getFactory().getSSLEncrypted();
			String appName = wmConnection.getFactory().getApplication();
			if (sslEncrypted) {
				bcd.setSSLEncrypted(sslEncrypted);
				String keyStore = wmConnection.getFactory().getSSLKeystore();
				String keyStoreType = wmConnection.getFactory().getSSLKeystoreType();
				String trustStore = wmConnection.getFactory().getSSLTruststore();
				String trustStoreType = wmConnection.getFactory().getSSLTruststoreType();
				bcd.setSSLCertificate(keyStore, trustStore, KeystoreType.valueOf(keyStoreType), TruststoreType.valueOf(trustStoreType), _alias._jmsPass);
				bcd.setSharedEventOrdering("None");
			} else {
				if (_alias._jmsUser != null && _alias._jmsPass != null && _alias._jmsUser.trim().length() > 0 && _alias._jmsPass.trim().length() > 0) {
					bcd.setAuthInfo(_alias._jmsUser, _alias._jmsPass);
				}
			}
			adminClient = new BrokerAdminClient(brokerHost, brokerName, clientID, clientGroup, appName, bcd);
		} catch (BrokerException be) {
			throw new JMSSubsystemException(be);
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		}
		return adminClient;
	}
		
	protected WmJMSAdmin getAdminWithClientGroup(WmConnectionImpl wmConnection) throws JMSException {
		String broker = wmConnection.getBroker();
		String brokerHost = broker.substring(broker.indexOf('@') + 1);
		String brokerName = wmConnection.getBrokerName();
		String clientGroup = wmConnection.getFactory().getClientGroup();
		String clientID = "IS" +  ConnectionAlias.generateUniqueID();
		String sslKeystore = wmConnection.getFactory().getSSLKeystore();
		String sslTrustStore = wmConnection.getFactory().getSSLTruststore();
		boolean sslEncrypted = wmConnection.getFactory().getSSLEncrypted();
		String userName = _alias._jmsUser;
		String password = _alias._jmsPass;
		WmJMSAdmin admin = null;
		// Chooses among three WmJMSAdminFactory.create overloads. With SSL, keystores and
		// credentials are passed as they are, even if empty. Without SSL, credentials are passed
		// only when both are non-empty; unlike the BrokerAdminClient helpers, they are not trimmed
		// first. Otherwise the form without credentials is used.
		if (sslEncrypted) {
			admin = WmJMSAdminFactory.create(brokerHost,
														brokerName,
														clientID,
														clientGroup,
														sslKeystore,
														sslTrustStore,
														sslEncrypted,
														userName,
														password);
		} else {
			if (userName != null && userName.length() > 0 && password != null && password.length() > 0) {
				admin = WmJMSAdminFactory.create(brokerHost,
												brokerName,
												clientID,
												clientGroup,
												userName,
												password);
			} else {
				admin = WmJMSAdminFactory.create(brokerHost,
												brokerName,
												clientID,
												clientGroup);
			}
		}
		return admin;		
	}

	protected WmJMSAdmin getAdminWithAdminGroup(WmConnectionImpl wmConnection) throws JMSException {
		String broker = wmConnection.getBroker();
		String brokerHost = broker.substring(broker.indexOf('@') + 1);
		String brokerName = wmConnection.getBrokerName();
		// The only difference from getAdminWithClientGroup is the fixed admin client group.
		String clientGroup = "admin";
		String clientID = "IS" +  ConnectionAlias.generateUniqueID();
		String sslKeystore = wmConnection.getFactory().getSSLKeystore();
		String sslTrustStore = wmConnection.getFactory().getSSLTruststore();
		boolean sslEncrypted = wmConnection.getFactory().getSSLEncrypted();
		String userName = _alias._jmsUser;
		String password = _alias._jmsPass;
		WmJMSAdmin admin = null;
		if (sslEncrypted) {
			admin = WmJMSAdminFactory.create(brokerHost,
											brokerName,
											clientID,
											clientGroup,
											sslKeystore,
											sslTrustStore,
											sslEncrypted,
											userName,
											password);
		} else {
			if (userName != null && userName.length() > 0 && password != null && password.length() > 0) {
				admin = WmJMSAdminFactory.create(brokerHost,
												brokerName,
												clientID,
												clientGroup,
												userName,
												password);
			} else {
				admin = WmJMSAdminFactory.create(brokerHost,
											brokerName,
											clientID,
											clientGroup);
			}
		}
		return admin;		
	}
	
	protected boolean checkExists(String[] values, String item) {
		// Linear equality search. Returns false for a null item or a null or empty array; null
		// entries never match.
		boolean exists = false;
		if (item != null) {
			if (values != null && values.length > 0) {
				for (String value : values) {
					if (item.equals(value)) {
						exists = true;
						break;
					}
				}
			} 
		}
		return exists;
	}
	
	protected String[] addOne(String[] originalArr, String newEntry) {
		// Appends without checking for duplicates, so [a, b] plus c gives [a, b, c]. originalArr
		// must not be null.
		String[] newArr = new String[originalArr.length + 1];
		for (int i = 0; i < originalArr.length; i++) {
			newArr[i] = originalArr[i];
		}
		newArr[originalArr.length] = newEntry;
		return newArr;		
	}
	
	protected String[] deleteOne(String[] originalArr, String deleteEntry) {
		// Removes deleteEntry by shifting later entries one slot left. A slot matches either
		// exactly or by ending with "::" plus the entry, but only an exact match shrinks the
		// result. Example: [a, q, b] minus q gives size 2; slot 0 gets a, the match at i=1 fills
		// slot 1 with b, and i=2 breaks out, giving [a, b].
		String[] returnArr = null;
		boolean entryExists = false;
		for (int j = 0; j < originalArr.length; j++) {
			if (originalArr[j].equals(deleteEntry)) {
				entryExists = true;
			}
		}
		// An empty input, or a one-element input whose entry matches, yields an empty array.
		if (originalArr.length > 1 || (originalArr.length == 1 && !entryExists
				&& !originalArr[0].endsWith("::" + deleteEntry))) {
			// the new array is one smaller only if the exact entry is present
			int newArrSize = originalArr.length;
			if (entryExists) {
				newArrSize = originalArr.length - 1;
			}
			String[] newArr = new String[newArrSize];
			// After the first match, every later slot is filled from the next input slot, so only
			// the first match is removed and any later match is copied like an ordinary entry.
			boolean encountered = false;
			for (int i = 0; i < originalArr.length; i++) {
				if (originalArr[i].equals(deleteEntry) || originalArr[i].endsWith("::" + deleteEntry)) {
					encountered = true;
				} 
				if (encountered) {
					if (i == originalArr.length - 1) {
						break;
					} else {
						newArr[i] = originalArr[i+1];
					}
				} else {
					newArr[i] = originalArr[i];
				}
			}			
			returnArr = newArr;
		}
		if (returnArr == null) {
			returnArr = new String[0];
		}
		return returnArr;
	}
	
	/**
	 * This class holds one shared connection, so there is nothing per asset to close here.
	 */
	protected void closeConnectionForAsset(String assetName) {
	}
		
	protected WmQueue[] listQueues(Connection jmsConnection) throws JMSSubsystemException {
		WmQueue[] queues = null;
		BrokerAdminClient adminClient = null;
		// Opens an admin-group BrokerAdminClient and lists the queue-type clients of the
		// connection's client group, minus this handle's temporary queue. It then fetches their
		// infos in one call and pairs infos[i] with queueNames[i] by position. Returns null when
		// no queues are found.
		try {
			if (jmsConnection instanceof WmConnectionImpl) {
				String clientGroup = ((WmConnectionImpl) jmsConnection).getFactory().getClientGroup();
				adminClient = getBrokerAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				String[] queueNames = listClients(adminClient, clientGroup, "Queue");
				if (queueNames != null) {
					BrokerClientInfo[] infos = adminClient.getClientInfosById(queueNames);
					queues = new WmQueue[queueNames.length];
					for (int i = 0; i < queueNames.length; i++) {
						String queueName = queueNames[i];
						queues[i] = WmJMSFactory.getQueue(queueName);
						queues[i].setSharedState(infos[i].can_share_state);
						// Maps the info's ordering to 1 when it is publisher in any case, and to 0
						// otherwise.
						boolean sharedStateOrdering = infos[i].shared_event_ordering.equalsIgnoreCase("publisher");	 
						queues[i].setSharedStateOrdering(sharedStateOrdering ? 1 : 0);
					}
				}
			} else {
				throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
			}
		} catch (BrokerException be) {
			throw new JMSSubsystemException(be);
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		} finally {
			// The admin client is destroyed on success and on failure alike; a failing destroy is
			// only logged.
			if (adminClient != null) {
				try { 
					adminClient.destroy();
				} catch (BrokerException be) {
					JournalLogger.logError(999, 134, "Error closing admin client: " + be);
				}
			}
		}
		return queues;
	}

	protected WmTopic[] listTopics(Connection jmsConnection) throws JMSSubsystemException {
		WmTopic[] topics = null;
		BrokerAdminClient adminClient = null;
		try {
			if (jmsConnection instanceof WmConnectionImpl) {
				// Uses a client-group admin client. Topic names come from the static listTopics
				// filter, where null means none.
				adminClient = getBrokerAdminWithClientGroup((WmConnectionImpl) jmsConnection);
				String[] topicNames = listTopics(adminClient);
				if (topicNames != null) {
					topics = new WmTopic[topicNames.length];
					for (int i = 0; i < topicNames.length; i++) {
						String topicName = topicNames[i];
						topics[i] = WmJMSFactory.getTopic(topicName);
					}
				}
			} else {
				throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
			}
		} catch (BrokerException be) {
			throw new JMSSubsystemException(be);
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		} finally {
			if (adminClient != null) {
				try { 
					adminClient.destroy();
				} catch (BrokerException be) {
					JournalLogger.logError(999, 134, "Error closing admin client: " + be);
				}
			}
		}
		return topics;
	}
	
	protected String[][] listDestinations(Connection jmsConnection) throws JMSSubsystemException {
		// Result: row 0 holds queues and row 1 holds topics, and either row may be null; the whole
		// result is null when neither was found. Topics are event types the client group may
		// receive that topicExists confirms. Queues are the group's clients that queueExists
		// confirms through a second, admin-group client.
		String[][] returnVal = (String[][]) null;
		String[] queueArr = null;
		String[] topicArr = null;
		if (jmsConnection instanceof WmConnectionImpl) {
			List<String> topicLst = null;
			List<String> queueLst = null;
			WmJMSAdmin admin = null;
			WmJMSAdmin adminForQueue = null; 
			try {
				admin = getAdminWithClientGroup((WmConnectionImpl) jmsConnection);
				adminForQueue = getAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				String[] accessibleDestinations = admin.getReceivePermissions(((WmConnectionImpl) jmsConnection).getFactory().getClientGroup());
				String[] possibleTopics = admin.getEventTypes();
				for (String possibleTopic : possibleTopics) {
					if (checkExists(accessibleDestinations, possibleTopic) && admin.topicExists(possibleTopic)) {
						if (topicLst == null) {
							topicLst = new ArrayList<String>();
						}
						topicLst.add(possibleTopic);
					}
				}
		        String[] possibleQueues = adminForQueue.getClients(((WmConnectionImpl) jmsConnection).getFactory().getClientGroup(), null);
		        for (String possibleQueue : possibleQueues) {
		        	boolean isQueue = false;
		        	try {
			        	isQueue = adminForQueue.queueExists(possibleQueue);
			        	if (isQueue) {
			        		if (queueLst == null) {
								queueLst = new ArrayList<String>();
			        		}
			        		queueLst.add(possibleQueue);
		        		}
		        	} catch (WmJMSAdminException wmae) {
			      		if (!(wmae.getLinkedException() instanceof InvalidDestinationException)) {
		        			throw wmae;
			      		}		        		
		        	}
		        }
				if (queueLst != null) {
					queueArr = queueLst.toArray(new String[queueLst.size()]);
				}
				if (topicLst != null) {
					topicArr = topicLst.toArray(new String[topicLst.size()]);
				}
			} catch (WmJMSAdminException e) {
				throw new JMSSubsystemException(e);
			} catch (Exception e) {
				throw new JMSSubsystemException(e);
			} finally {
				try {
					if (admin != null) {
						admin.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
				try {
					if (adminForQueue != null) {
						adminForQueue.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
			
			}
			if (topicArr != null || queueArr != null) {
				returnVal = new String[2][];
				returnVal[0] = queueArr;
				returnVal[1] = topicArr;
			}
		} else {
			throw new JMSSubsystemException(
					JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _alias.getName());
		}
		return returnVal;
	}
	
	protected WmQueue createQueue(Connection jmsConnection,
			String queueName,
			boolean sharedState,
			boolean sharedStateOrdering,
			boolean priorityOrdering) throws JMSSubsystemException {
		WmQueue returnQueue = null;
		if (jmsConnection instanceof WmConnectionImpl) {
			WmJMSAdmin admin = null;
			try {
				// Creates the queue as a client of the connection's client group with client type
				// JMS##Queue, using an admin-group client. It then returns a WmQueue carrying the
				// same flags, with sharedStateOrdering true as 1 and false as 0.
				admin = getAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				String clientGroup = ((WmConnectionImpl) jmsConnection).getFactory().getClientGroup();
				int sharedStateOrderingInd = sharedStateOrdering ? 1: 0;
				admin.createQueue(queueName, clientGroup, "JMS##Queue", sharedState, sharedStateOrderingInd, priorityOrdering);
				returnQueue = WmJMSFactory.getQueue(queueName);
				returnQueue.setPriorityOrdering(priorityOrdering);
				returnQueue.setSharedState(sharedState);
				returnQueue.setSharedStateOrdering(sharedStateOrderingInd);
			} catch (WmJMSAdminException e) {
				throw new JMSSubsystemException(e);
			} catch (JMSException je) {
				throw new JMSSubsystemException(je);
			} finally {
				try {
					if (admin != null) {
						admin.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
			}
		} else {
			throw new JMSSubsystemException(
					JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] {queueName, _alias.getName()});
		}		
		return returnQueue;
	}
	
	protected WmTopic createTopic(Connection jmsConnection, String topicName)
			throws JMSSubsystemException {
		WmTopic returnTopic = null;
		if (jmsConnection instanceof WmConnectionImpl) {
			WmJMSAdmin admin = null;
			try {
				admin = getAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				// The topic is created first. The client group's receive and send permissions are
				// then read and written back with the topic appended, so the group can use it.
				// addOne appends even if the name is already listed.
				admin.createTopic(topicName);
				String clientGroup = ((WmConnectionImpl) jmsConnection).getFactory().getClientGroup();
				String[] recievePermissions = admin.getReceivePermissions(clientGroup);
				String[] sendPermissions = admin.getSendPermissions(clientGroup);
				String[] newReceivePermissions = addOne(recievePermissions, topicName);
				String[] newSendPermissions = addOne(sendPermissions, topicName);
				admin.setReceivePermissions(clientGroup, newReceivePermissions);
				admin.setSendPermissions(clientGroup, newSendPermissions);
				returnTopic = WmJMSFactory.getTopic(topicName);			
			} catch (WmJMSAdminException e) {
				throw new JMSSubsystemException(e);
			} catch (JMSException je) {
				throw new JMSSubsystemException(je);
			} finally {
				try {
					if (admin != null) {
						admin.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
			}
		} else {
			throw new JMSSubsystemException(
					JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] {topicName, _alias.getName()});
		}
		return returnTopic;
	}
	
	protected String[] listDurableSubscribers(Connection jmsConnection, String topicName) throws JMSSubsystemException {
		String[] durableSubscribers = null;
		if (jmsConnection instanceof WmConnectionImpl) {
			List<String> durableSubscriberLst = null;
			WmJMSAdmin admin = null;
			try {
				admin = getAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				// Requires the topic to exist; otherwise throws TOPIC_DOES_NOT_EXIST.
				if (!admin.topicExists(topicName)) {
					throw new JMSSubsystemException(JMSBundle.TOPIC_DOES_NOT_EXIST, topicName);
				}
				String[] allClients = admin.getClients(((WmConnectionImpl) jmsConnection).getFactory().getClientGroup(), topicName);
				for (String possibleClient : allClients) {
					boolean isDurableSubscriber = false;
					// Each client ID is split at the first "##" into a client ID and a
					// subscription name. Only names whose client ID equals this connection's
					// client ID, and that durableSubscriberExists confirms, are kept. Example:
					// myClient##orders on a connection with ID myClient yields orders. Returns
					// null when none match.
					int doubleHashIndex = possibleClient.indexOf("##");
					String durableSubscriberClientId = null;
					String durableSubscriberName = null;
					if (doubleHashIndex != -1) {
						durableSubscriberClientId = possibleClient.substring(0, doubleHashIndex);
						if (durableSubscriberClientId.equals(jmsConnection.getClientID())) {
							durableSubscriberName = possibleClient.substring(doubleHashIndex+2);
							isDurableSubscriber = admin.durableSubscriberExists(durableSubscriberClientId, durableSubscriberName);
							if (isDurableSubscriber) {
								if (durableSubscriberLst == null) {
									durableSubscriberLst = new ArrayList<String>();
								}
								durableSubscriberLst.add(durableSubscriberName);
							}
						}
					}
				}
				if (durableSubscriberLst != null) {
					durableSubscribers = durableSubscriberLst.toArray(new String[durableSubscriberLst.size()]);
				}
			} catch (WmJMSAdminException e) {
				throw new JMSSubsystemException(e);
			} catch (JMSException je) {
				throw new JMSSubsystemException(je);
			} finally {
				try {
					if (admin != null) {
						admin.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
			}
			
		} else {
			throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
		}
		return durableSubscribers;
	}

	protected void deleteQueue(Connection jmsConnection, String queueName) throws JMSSubsystemException {
		if (jmsConnection instanceof WmConnectionImpl) {
			WmJMSAdmin admin = null;
			String[] recievePermissions = null;
			String[] sendPermissions = null;
			boolean queueDestroyed = false;
			String clientGroup = null;
			try {
				// Removes the queue from the client group's receive and send permissions, then
				// destroys it.
				admin = getAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				clientGroup = ((WmConnectionImpl) jmsConnection).getFactory().getClientGroup();
				recievePermissions = admin.getReceivePermissions(clientGroup);
				sendPermissions = admin.getSendPermissions(clientGroup);
				String[] newReceivePermissions = deleteOne(recievePermissions, queueName);
				String[] newSendPermissions = deleteOne(sendPermissions, queueName);
				admin.setReceivePermissions(clientGroup, newReceivePermissions);
				admin.setSendPermissions(clientGroup, newSendPermissions);
				admin.destroyQueue(queueName);
				queueDestroyed = true;			
			} catch (WmJMSAdminException e) {
				throw new JMSSubsystemException(e);
			} catch (JMSException je) {
				throw new JMSSubsystemException(je);
			} finally {
				try {
					// queueDestroyed stays false if any step threw, and the permission arrays read
					// at the start are written back. If the admin client was never created,
					// clientGroup is still null and no restore is tried.
					if (!queueDestroyed) {
						if (clientGroup != null && recievePermissions != null) {
							admin.setReceivePermissions(clientGroup, recievePermissions);
						}
						if (clientGroup != null && sendPermissions != null) {
							admin.setSendPermissions(clientGroup, sendPermissions);
						}
					}
					if (admin != null) {
						admin.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
			}
		} else {
			throw new JMSSubsystemException(
					JMSBundle.UNSUPPORTED_ACTION_DELETE_QUEUE, new String[] {queueName, _alias.getName()});
		}
		
	}
	
	protected void deleteTopic(Connection jmsConnection, String topicName) throws JMSSubsystemException {
		if (jmsConnection instanceof WmConnectionImpl) {
			WmJMSAdmin admin = null;
			String[] recievePermissions = null;
			String[] sendPermissions = null;
			boolean topicDestroyed = false;
			String clientGroup = null;
			try {
				// Same permission removal, destroy and restore-on-failure sequence as deleteQueue,
				// applied to a topic.
				admin = getAdminWithAdminGroup((WmConnectionImpl) jmsConnection);
				clientGroup = ((WmConnectionImpl) jmsConnection).getFactory().getClientGroup();
				recievePermissions = admin.getReceivePermissions(clientGroup);
				sendPermissions = admin.getSendPermissions(clientGroup);
				String[] newReceivePermissions = deleteOne(recievePermissions, topicName);
				String[] newSendPermissions = deleteOne(sendPermissions, topicName);
				admin.setReceivePermissions(clientGroup, newReceivePermissions);
				admin.setSendPermissions(clientGroup, newSendPermissions);
				admin.destroyTopic(topicName);
				topicDestroyed = true;			
			} catch (WmJMSAdminException e) {
				throw new JMSSubsystemException(e);
			} catch (JMSException je) {
				throw new JMSSubsystemException(je);
			} finally {
				try {
					if (!topicDestroyed) {
						if (clientGroup != null && recievePermissions != null) {
							admin.setReceivePermissions(clientGroup, recievePermissions);
						}
						if (clientGroup != null && sendPermissions != null) {
							admin.setSendPermissions(clientGroup, sendPermissions);
						}
					}
					if (admin != null) {
						admin.close();		
					}
				} catch (WmJMSAdminException ae) {
					JournalLogger.logError(999/*JRNL_CODE*/, 134,
									   "Unable to close the admin client: " + ae); 		
				}
			}
		} else {
			throw new JMSSubsystemException(
					JMSBundle.UNSUPPORTED_ACTION_DELETE_TOPIC, new String[] {topicName, _alias.getName()});
		}
	}
	
   	/**
   	 * Returns the ids of all clients in the client group that have the given JMS client type,
   	 * excluding the internal temporary queue.
   	 *  
   	 * @param adminClient The connected BrokerAdminClient instance
   	 * @param clientGroup The clientGroup.
   	 * @param clientType The name of the client type (e.g. Queue)
   	 * @return	The matching client ids or null.
   	 * @throws BrokerException	
   	 */
   	private String[] listClients(BrokerAdminClient adminClient, String clientGroup, String clientType) throws BrokerException {
        String[] clientIds = adminClient.getClientIdsByClientGroup(clientGroup);
        ArrayList<String> queues = new ArrayList<String> (clientIds.length);
        for (int i=0;i < clientIds.length; i++) {
        	// While tempQueueName is null, equals never matches and no client is excluded. Each
        	// remaining client costs one infoset lookup in matchClientType.
        	if (!clientIds[i].equals(tempQueueName) && matchClientType(adminClient, clientIds[i], clientType)) {
        		queues.add(clientIds[i]);
        	}
       	}
        if (queues.size() > 0) {
        	String[] result = new String[queues.size()];
        	for (int i=0; i < result.length; i++) {
        		result[i] = queues.get(i);
        	}
        	return result;
        }
        // Returns null rather than an empty array, so listQueues returns null when nothing
        // matches.
        return null;
   	}
   	
   	/**
   	 * Returns the names of the event types usable as topics
   	 *  
   	 * @param adminClient The connected BrokerAdminClient
   	 * @return The topic names or null.
   	 * @throws BrokerException	
   	 */
   	public static String[] listTopics(BrokerAdminClient adminClient) throws BrokerException {
        // Static, so it reads no handle state. Returns null both when the broker reports no type
        // definitions and when all of them are filtered out.
        BrokerAdminTypeDef[] typeDefs = adminClient.getEventAdminTypeDefs(null);
        if (typeDefs == null || typeDefs.length == 0) {
        	return null;
        }
        ArrayList<String> topicNames = new ArrayList<String> (typeDefs.length);
        for (int i=0; i < typeDefs.length; i++) {
        	BrokerAdminTypeDef td = typeDefs[i];
         	if (td.getValidationType() == 1) {
         		// skip type definitions with validation type 1
         		continue;
         	}
        	// Internal JMS queue and temporary type names are dropped: JMS::Queues::orders is
        	// skipped, while Sales::Order is kept as a topic name.
        	String typeName = td.getTypeName();
        	//skip jms typedefs
        	if (typeName.startsWith("JMS::Queues::") || typeName.equals("JMS::Temporary::Queue") || typeName.equals("JMS::Temporary::Topic")) {
           		continue;
           	}
      	    topicNames.add(typeName);
        }
        if (topicNames.size() > 0) {
        	String[] result = new String[topicNames.size()];
        	for (int i=0; i < result.length; i++) {
        		result[i] = topicNames.get(i);
        	}
        	return result;
        }
        return null;
   	}
	
   	/**
   	 * Checks whether a client's JMS infoset has the given client type
   	 *  
   	 * @param adminClient The connected BrokerAdminClient instance
   	 * @param clientName The id of the client.
   	 * @param clientType The name of the client type (e.g. Queue)
   	 * @return	true if the clientName matches the given clientType, false otherwise.
   	 * @throws BrokerException	
   	 */
	private boolean matchClientType(BrokerAdminClient adminClient, String clientName, String clientType) throws BrokerException {
		// A missing infoset counts as no match.
		BrokerEvent infoset = adminClient.getClientInfosetById(clientName);
		if (infoset == null) {
			return false;
		}
		String infosetName = infoset.getTypeName();
		// Only infosets whose type name is exactly JMS are examined. The Properties.ClientType
		// field must equal clientType exactly, such as Queue, and a missing field counts as no
		// match.
		if (infosetName != null && infosetName.equals("JMS")) {
			try {
				String ct = infoset.getUCStringField("Properties.ClientType");
				if (ct.equals(clientType)) {
					return true;
				}
			} catch (BrokerFieldNotFoundException e) {
				return false;
			}
		}
	    return false;
	}
}
