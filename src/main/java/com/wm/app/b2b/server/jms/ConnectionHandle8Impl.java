/*
 * Wraps the alias's JMS connection and hands out plain and transacted sessions, optionally opening
 * a separate started connection per trigger when the alias allows a new connection per trigger.
 * Null, empty and the default consumer and producer assets use the shared connection from the
 * parent. Any other asset is looked up in a map of per-trigger connections, which is filled lazily
 * and guarded by synchronizing on the map itself. A transacted session is local, XA, or a cluster
 * XA session that carries several XA resources for guaranteed multisend, chosen from the alias
 * settings. Calls that create, list and delete queues and topics branch on the type of the shared
 * connection, refusing composite clusters and fanning out to the active brokers of a cluster
 * connection.
 */
package com.wm.app.b2b.server.jms;

import com.webmethods.jms.WmQueue;
import com.webmethods.jms.WmTopic;
import com.webmethods.jms.impl.WmConnectionImpl;
import com.webmethods.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.webmethods.jms.loadbalance.connection.WmClusterConnectionWorker;
import com.webmethods.jms.loadbalance.connection.WmClusterXASessionImpl;
import com.webmethods.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * A implementation of a ConnectionHandle. A ConnectionHandle is used to wrap
 * the JMS Connection object used to send and receive JMS messages.
 * This class will support multiple connections (multiple clientIDs) when the
 * connection alias allows a new connection per trigger.
 */
class ConnectionHandle8Impl extends ConnectionHandle {
	
	/**
	 * Factory kept from initConnection so that getConnection can open per-trigger connections
	 * later; it stays null until initConnection runs.
	 */
	ConnectionFactory _connectionFactory = null;
	/**
	 * Per-trigger connections keyed by the asset string (trigger name and number). Every read or
	 * change happens while holding this map's monitor, and only connections that started
	 * successfully are stored.
	 */
	HashMap<String, Connection> _connectionMap = new HashMap<String, Connection>();
	/**
	 * Copied from the alias in initConnection. While false, createSession,
	 * createTransactedSession(asset) and close defer to the parent, and getConnection is never
	 * reached, so the map stays empty.
	 */
	private boolean _supportMultipleConnections = false;
	
	/**
	 * Read once when the class loads, defaulting to true. When false, every per-trigger connection
	 * reuses the alias client ID unchanged.
	 */
	private static final boolean USE_PREFIX = Config.getBooleanProperty(true,
			"watt.server.jms.connection.useTriggerSuffix");
		
	ConnectionHandle8Impl(ConnectionAlias alias) {
		super(alias);
	}
	
    /**
     * Stores the factory and reads the per-trigger flag around the parent's setup. Session
     * requests made before this call see the flag as false and take the parent's path.
     */
    @Override
    void initConnection(ConnectionFactory cf) throws Exception {
    	_connectionFactory = cf;
		super.initConnection(cf);
		_supportMultipleConnections = _alias.getAllowNewConnectionPerTrigger();
    }
    
    /**
     * Uses the shared connection but passes the reply broker URL through, so a
     * guaranteed-multisend session for the default producer asset uses the URL-taking
     * getMultiXAResources overload.
     */
    @Override
    TransactedSession createPolicyOverrideTransactedSession(
            String sender, String replyBrokerURL) throws JMSSubsystemException,
            ResourceUnavailableException  {
        return createTxSession(sender,replyBrokerURL,connection);
    }

	/**
	 * Two-argument form reached from createTransactedSession(asset) for both shared and
	 * per-trigger connections. The reply broker URL is always null here, so multisend resources
	 * come from the no-argument getMultiXAResources.
	 */
	@Override
	TransactedSession createTransactedSession(String asset, Connection con)
			throws JMSSubsystemException, ResourceUnavailableException {
	    return createTxSession(asset,null,con);
	}

    /**
     * Picks the session kind. Guaranteed multisend applies only to the default producer asset on a
     * cluster connection. Otherwise a transaction type of 2 casts the connection to XAConnection
     * for an XA session, and anything else gives a transacted local session. JMS errors go to the
     * alias error resolver: fatal ones become JMSSubsystemException, the rest
     * ResourceUnavailableException, and with no resolver every error is treated as not fatal.
     */
    private TransactedSession createTxSession(String sender, String replyBrokerUrl,
            Connection con) throws JMSSubsystemException,
            ResourceUnavailableException {
	
	// verify that the connection has not been disabled
	if (!isAvailable())
		throw new ResourceUnavailableException(
				JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
				new String[]{_alias.getName()});
	
	TransactedSession ts = null;
	try {
		// For example, a multisend alias asking with sender DEFAULT_PRODUCER_ASSET takes this
		// branch, while a trigger asset on the same alias falls through to the transaction type
		// check.
		if (_alias.isXAMultisend() && "DEFAULT_PRODUCER_ASSET".equals(sender)) {	
    		if (!(con instanceof WmClusterConnectionImpl)) {
				throw new JMSSubsystemException(JMSBundle.GUARANTEED_MULTISEND_NOT_SUPPORTED,con.getClass().getName());
    		}
    		WmClusterXASessionImpl clusterXaSession = (WmClusterXASessionImpl)((WmClusterConnectionImpl)con).createXASession();    		
    		// Stays false until the session is wrapped, so any exit before that point closes the
    		// cluster XA session in the finally block. Once wrapped, it is left open for the
    		// caller.
    		boolean sessionHandedOff = false;
    		try {
    		try {
        		// A JMSException while checking availability is reported as a resource problem
        		// rather than a fatal one.
        		if (clusterXaSession.isMultiXAResourcesAvailable() == false)
        			throw new MultisendResourceUnavailableException(JMSBundle.GUARANTEED_MULTISEND_UNAVAILABLE);
    		} catch (JMSException je) {
    			throw new ResourceUnavailableException(je);
			}
    		
    		ArrayList<XAResource> xarAry;
    		try {
	    		// With no reply broker URL the no-argument overload is used; otherwise the
	    		// overload taking the URL.
	    		if (replyBrokerUrl == null)
	    			xarAry = clusterXaSession.getMultiXAResources();
	    		else	
	    			xarAry = clusterXaSession.getMultiXAResources(replyBrokerUrl);
    		} catch (JMSException je) {
    			throw new ResourceUnavailableException(je);
    		} catch (Throwable t) {
    			throw new JMSSubsystemException(t);
    		}
    		ts = new TransactedSession(clusterXaSession, xarAry);
    		sessionHandedOff = true;
    		} finally {
    			if (!sessionHandedOff) {
    				try {
    					clusterXaSession.close();
    				} catch (Exception e1) {}
    			}
    		}
    	} else if (_alias.getTransactionType() == 2) {
			XASession xasession = ((XAConnection) con).createXASession();
			ts = new TransactedSession(xasession);
		} else {
			// Create non-XA local transaction 
			Session session = con.createSession(true, 2);
			ts = new TransactedSession(session);
		}
	}  catch (JMSException jmse) {
		// Determine whether this qualifies as a fatal JMS Exception
    	if (_alias.getErrorResolver() != null && _alias.getErrorResolver().isFatal(jmse))
    		throw new JMSSubsystemException(jmse);

    	// Reached for non-fatal errors and whenever the alias has no error resolver.
    	throw new ResourceUnavailableException(jmse);
	}
	return ts;
}
	
    /**
     * Binds the session to the shared connection and passes the reply broker URL along.
     */
    @Override
    TransactedSession createTransactedSession(String asset, String replyBrokerUrl)
    			throws JMSSubsystemException, ResourceUnavailableException {
    	
    	return createTransactedSession(asset, connection, replyBrokerUrl);
    }
    
	/**
	 * Unlike createTxSession, multisend here does not depend on the asset. Every request on a
	 * multisend alias needs a cluster connection and gets a single XA session created for the
	 * reply broker URL, not one carrying several XA resources. Non-multisend requests follow the
	 * same transaction type rule, and JMS errors are classified the same way.
	 */
	TransactedSession createTransactedSession(String asset, Connection c, String replyBrokerUrl)
			throws JMSSubsystemException, ResourceUnavailableException {	
		
		// verify that the connection has not been disabled
		if (!isAvailable())
			throw new ResourceUnavailableException(
					JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
					new String[]{_alias.getName()});
		
		TransactedSession ts = null;
		try {
			// Rejects a non-cluster connection up front, so the cast in the next branch only ever
			// sees cluster connections.
			if (_alias.isXAMultisend() && !(c instanceof WmClusterConnectionImpl)) {
				throw new JMSSubsystemException(JMSBundle.UNABLE_BROKER_CLUSTER_TXN_ON_NON_CLUSTER_SETUP,c.getClass().getName());
			}
			if (_alias.isXAMultisend()) {
				/*
				 * For cluster XA connections create a XA session on the
				 * given broker URL
				 */
				XASession xasession = ((WmClusterConnectionImpl) c).createXASession(replyBrokerUrl);
				ts = new TransactedSession(xasession);
			} else if (_alias.getTransactionType() == 2) {
				XASession xasession = ((XAConnection) c).createXASession();
				ts = new TransactedSession(xasession);
			} else {
				/* Create non-XA local transaction */
				Session session = c.createSession(true, 2);
				ts = new TransactedSession(session);
			}
		} catch (JMSException jmse) {
	    	
	    	// see if this qualifies as a fatal JMS Exception
	    	if (_alias.getErrorResolver() != null && _alias.getErrorResolver().isFatal(jmse))
	    	{
	    		throw new JMSSubsystemException(jmse);
	    	}
	    	
			throw new ResourceUnavailableException(jmse);
		}
		return ts;
	}
    
	/**
	 * Probes by opening a throwaway cluster XA session and asking it. An inactive handle, a
	 * missing or non-cluster connection, or any exception during the probe all give false. The
	 * probe session is closed whenever it was created, and errors on close are ignored.
	 */
	@Override
	boolean isXAMultisendAvailable() {
		if (!isActive() || connection == null || 
				!(connection instanceof WmClusterConnectionImpl)) {
			return false;
		}
		
		boolean bln = false;
		WmClusterXASessionImpl clusterXaSession = null;
		try {
			clusterXaSession = (WmClusterXASessionImpl)((WmClusterConnectionImpl)connection).createXASession();
			bln = clusterXaSession.isMultiXAResourcesAvailable();
			
		} catch (Exception e) {
			// unable to determine if Guaranteed Multisend is available or not
		} finally {
			if (clusterXaSession != null) {
				try {
					clusterXaSession.close();
				} catch (Exception e1) {}
			}
		}
		return bln;
	}
	
	/**
	 * Routes by asset. With per-trigger connections off, the parent decides; null, empty and
	 * default assets use the shared connection; any other asset gets its own connection through
	 * getConnection.
	 */
	@Override
	Session createSession(String asset, int acknowledgeMode)
	   throws JMSSubsystemException, ResourceUnavailableException {
		
		// use of multiple connections is disabled so let parent handle this
		if (!_supportMultipleConnections) 
			return super.createSession(asset, acknowledgeMode);
		
		// if asset is not trigger then simple get the default connection...
		if (asset == null 
				|| asset.length() <1 
				|| asset.equals("DEFAULT_CONSUMER_ASSET")
				|| asset.equals("DEFAULT_PRODUCER_ASSET")) {
			
			// For example, DEFAULT_CONSUMER_ASSET lands here even when per-trigger connections are
			// on.
			return createSession(this.connection, acknowledgeMode);
		}
		
		// per-trigger connections are looked up and created under the map lock
		Session session = null;
		// Holding the lock across both the lookup and the session creation stops close or
		// closeConnectionForAsset, which take the same lock, from closing the connection between
		// the two steps.
		synchronized (_connectionMap) {
			Connection con = getConnection(asset);
			session = createSession(con, acknowledgeMode);
		}
		
		return session;
	}
	
	/**
	 * Same routing as createSession. Both paths end in the two-argument overload, so a default
	 * producer asset can still get a guaranteed multisend session.
	 */
	@Override
	TransactedSession createTransactedSession(String asset)
	       throws JMSSubsystemException, ResourceUnavailableException {
		
		// use of multiple connections is disabled so let parent handle this
		if (!_supportMultipleConnections) 
			return super.createTransactedSession(asset);
		
		// if asset is not trigger then simple get the default connection...
		if (asset == null 
				|| asset.length() <1 
				|| asset.equals("DEFAULT_CONSUMER_ASSET")
				|| asset.equals("DEFAULT_PRODUCER_ASSET")) {
			
			return createTransactedSession(asset, this.connection);
		}
		
		// per-trigger connections are looked up and created under the map lock
		TransactedSession session = null;
		synchronized (_connectionMap) {
			Connection con = getConnection(asset);
			session = createTransactedSession(asset,con);
		}
		
		return session;
	}
	
	/*
	 * Note: all usages of this private method are synchronized 
	 * on the instance variable _connectionMap
	 */
	private Connection getConnection(String triggerNameAndNumber) 
			throws JMSSubsystemException {
		
		// Returns the cached connection when present. Otherwise it builds a trigger-specific
		// client ID, creates the connection, registers the alias as exception listener and starts
		// it before caching, so the map never holds an unstarted connection.
		Connection con = _connectionMap.get(triggerNameAndNumber);
		if (con == null) {
			try {
				String clientID = buildClientID(triggerNameAndNumber, _alias); 
				con = createConnection(_connectionFactory, clientID);
				con.setExceptionListener(_alias);
				con.start();
				_connectionMap.put(triggerNameAndNumber, con);
			} catch (Exception ex) {
				// If setting the listener or starting fails, the half-built connection is closed
				// and nothing is stored, so the next call for this key tries again from scratch.
				if (con != null) {
					try {
						con.close();
					} catch (Exception e1) {}
				}
				throw new JMSSubsystemException(ex); 
			}
		}
		return con;
	}
				
	/*
	 * Appends the trigger name and number to the alias client ID, with ':'
	 * replaced by "__" and '.' replaced by '_'. The connection id part at the
	 * end of the string is removed so the client ID is tied to the trigger
	 * name and number.
	 */
	private String buildClientID(String triggerNameAndNumber, ConnectionAlias alias) {

		// Worked example: key pkg.sub:trig_WMIS_CONNECTION_ID3 with alias client ID cid is cut to
		// pkg.sub:trig, becomes pkg_sub__trig, and gives cid_pkg_sub__trig.
		if (USE_PREFIX) {
			String suffix = triggerNameAndNumber;
			int index = triggerNameAndNumber.lastIndexOf("_WMIS_CONNECTION_ID");
			// The test is index > 0 rather than >= 0, so a key that starts with the marker, or
			// lacks it, keeps its full text.
			if (index > 0) {
				suffix = triggerNameAndNumber.substring(0, index);
			}
			suffix = suffix.replace(":", "__");
			suffix = suffix.replace('.', '_');
			return alias.getClientID()+"_"+suffix;
		} else {
			return alias.getClientID();
		}
	}
	
	/**
	 * Per-trigger connections are stopped, then closed, under the map lock. A JMSException on one
	 * is logged and the loop moves on to the next. The map is cleared even after failures, and
	 * then the parent closes the shared connection.
	 */
	@Override
	void close() {
		if (_supportMultipleConnections) {
			synchronized (_connectionMap) {
				if (!_connectionMap.isEmpty()) {
					Iterator<Connection> it = _connectionMap.values().iterator();
					Connection con = null;
					while (it.hasNext()) {
						con = it.next();
						if (con != null) {
							try {
								con.stop();
								con.close();
							} catch (JMSException ex) {
								JournalLogger.logError(56, 134, JMSUtil.jmsExceptionToString(ex));
							}
						}
					}
				}
				_connectionMap.clear();
			}
		}
		super.close();
	}
	
	/**
	 * Drops every per-trigger connection whose key begins with the asset plus the connection id
	 * marker. For example, asset pkg:trig matches pkg:trig_WMIS_CONNECTION_ID1 and ..._ID2 but not
	 * pkg:trig2_WMIS_CONNECTION_ID1. Keys are gathered first and removed in a second pass, because
	 * removing from a HashMap while iterating its key set would make the iterator throw
	 * ConcurrentModificationException.
	 */
	@Override
	protected void closeConnectionForAsset(String asset) {		
		synchronized (_connectionMap) {
			if (!_connectionMap.isEmpty()) {
				ArrayList<String> list = new ArrayList<String>();
				Iterator<String> it = _connectionMap.keySet().iterator();
				String key;
				while (it.hasNext()) {
					key = it.next();
					if (key != null && key.startsWith(asset+"_WMIS_CONNECTION_ID"))
						list.add(key);
				}
				
				Connection con;
				it = list.iterator();
				while (it.hasNext()) {
					key = it.next();
					// The connection leaves the map before it is closed, so a failed close still
					// drops it from the cache.
					con = _connectionMap.remove(key);
					try {
						con.stop();
						con.close();
					} catch (JMSException ex) {
						JournalLogger.logError(56, 134, ex);
					}
				}
			}
		}
	}
	
	/**
	 * The composite cluster case is tested first, so such connections are refused even if they
	 * would also pass a later instanceof test. WmConnectionImpl connections go to the overload
	 * taking a Connection, and any other connection type is refused.
	 */
	@Override
	public WmQueue createQueue(String queueName, 
			boolean shared, boolean sharedOrdered, boolean isOrdered) 
		throws JMSSubsystemException {
		
		WmQueue rtnQueue = null;
		
		// get a worker from the connection (if cluster)
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE,
					new String[]{queueName,_alias.getName()});
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			// process each cluster worker
			rtnQueue = createQueue((WmClusterConnectionImpl)connection, 
					queueName,
					shared, sharedOrdered, isOrdered);
			
		} else if (connection instanceof WmConnectionImpl) {
			rtnQueue = createQueue(connection, 
					queueName,
					shared, sharedOrdered, isOrdered);
			
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE,
					new String[]{queueName,_alias.getName()});
		}
		
		return rtnQueue;
	}
	
	/**
	 * Dispatches like createQueue; on a cluster, only the first active broker gets the topic.
	 */
	@Override
	public WmTopic createTopic(String topicName) 
		throws JMSSubsystemException {
		
		WmTopic rtnTopic = null;
		// get a worker from the connection (if cluster)
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC,
					new String[]{topicName,_alias.getName()});
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			rtnTopic = createTopic((WmClusterConnectionImpl)connection, topicName);
			
		} else if (connection instanceof WmConnectionImpl) {
			rtnTopic = createTopic(connection, topicName);
			
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC,
					new String[]{topicName,_alias.getName()});
		}
		
		return rtnTopic;
	}
	
	/**
	 * Same dispatch. A cluster reports the destinations of its first active broker only, or null
	 * when no broker is active.
	 */
	@Override
	public String[][] listDestinations() throws JMSSubsystemException {
		
		String[][] rtnDest = (String[][])null;
		// get a worker from the connection (if cluster)
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
					new String[]{_alias.getName()});
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			rtnDest = listDestinations((WmClusterConnectionImpl)connection);
			
		} else if (connection instanceof WmConnectionImpl) {
			rtnDest = listDestinations(connection);
			
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
					new String[]{_alias.getName()});
		}
		
		return rtnDest;
	}
	
	/**
	 * A cluster reports only the queues whose names appear on every active broker, via
	 * getCommonQueues.
	 */
	@Override
	public WmQueue[] listQueues() throws JMSSubsystemException {

		WmQueue[] queues = null;
		
		// need to check for cluster / non-cluster connection
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException("Unsupported action list destinations on "+ _alias._name);
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			queues = listQueues((WmClusterConnectionImpl)connection);
			
		} else if (connection instanceof WmConnectionImpl) {
			queues = listQueues(connection);
			
		} else {
			throw new JMSSubsystemException("Unsupported action list destinations on "+ _alias._name);
		}
		
		return queues;
	}
	
	/**
	 * A cluster reports only the topics of its first active broker.
	 */
	@Override
	public WmTopic[] listTopics() throws JMSSubsystemException {

		WmTopic[] topics = null;
		
		// need to check for cluster / non-cluster connection
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException("Unsupported action list destinations on "+ _alias._name);
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			topics = listTopics((WmClusterConnectionImpl)connection);
			
		} else if (connection instanceof WmConnectionImpl) {
			topics = listTopics(connection);
			
		} else {
			throw new JMSSubsystemException("Unsupported action list destinations on "+ _alias._name);
		}
		
		return topics;
	}
	
	/**
	 * Same dispatch. A cluster asks only its first active broker and gives null when none is
	 * active.
	 */
	@Override
	public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
		String[] durableSubsribers = null;
		// need to check for cluster / non-cluster connection
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
					_alias.getName());
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			durableSubsribers = listDurableSubscribers((WmClusterConnectionImpl)connection, topicName);
			
		} else if (connection instanceof WmConnectionImpl) {
			durableSubsribers = listDurableSubscribers(connection, topicName);
			
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS,
					_alias.getName());
		}
		return durableSubsribers;
	}
	
	/**
	 * Looks only at the shared connection, never at the per-trigger connections.
	 */
	@Override
	public boolean isClusterFactory() {
		return (connection instanceof WmClusterConnectionImpl);
	}
	
	/**
	 * A cluster deletes the queue on every active broker, matching createQueue, which creates it
	 * on each one.
	 */
	@Override
	public void deleteQueue(String queueName) throws JMSSubsystemException {
		
		// get a worker from the connection (if cluster)
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_QUEUE,
				new String[]{queueName,_alias.getName()});
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			// process each cluster worker
			deleteQueue((WmClusterConnectionImpl)connection, queueName);
			
		} else if (connection instanceof WmConnectionImpl) {
			deleteQueue(connection, queueName);
			
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_QUEUE,
					new String[]{queueName,_alias.getName()});
		}
	}
	
	
	/**
	 * A cluster deletes the topic on its first active broker only, the same broker createTopic
	 * uses.
	 */
	@Override
	public void deleteTopic(String topicName) throws JMSSubsystemException {
		
		// get a worker from the connection (if cluster)
		if (connection instanceof WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_TOPIC,
					new String[]{topicName,_alias.getName()});
			
		} else if (connection instanceof WmClusterConnectionImpl) {
			deleteTopic((WmClusterConnectionImpl)connection, topicName);
			
		} else if (connection instanceof WmConnectionImpl) {
			deleteTopic(connection, topicName);
			
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_TOPIC,
					new String[]{topicName,_alias.getName()});
		}
	}
	
	/**
	 * Walks the active brokers in list order. On each, it lists the queues, throws
	 * DESTINATION_ALREADY_EXISTS if the name is already there, and otherwise creates the queue on
	 * that worker. The result is the queue made on the last broker, or null when the broker list
	 * is null or empty.
	 */
	private WmQueue createQueue(WmClusterConnectionImpl clusterConn, 
			String queueName, 
			boolean shared, boolean sharedOrdered, boolean isOrdered) 
		throws JMSSubsystemException {

		WmQueue rtnQueue = null;
		try {
			// process each cluster worker
			WmQueue[] queuesOnUnderlyingBroker;
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				String brokerHost;
				Iterator<String> lstIter = lst.iterator();
				while (lstIter.hasNext()) {
					brokerHost = lstIter.next();
					WmClusterConnectionWorker worker = clusterConn.getWorker(brokerHost);
					queuesOnUnderlyingBroker = listQueues(worker);// Check for duplicate queue name in the underlying broker
					
					for(WmQueue queueOnUnderlyingBroker: queuesOnUnderlyingBroker){
						if(queueOnUnderlyingBroker.getQueueName().equals(queueName)){
							throw new JMSSubsystemException(JMSBundle.DESTINATION_ALREADY_EXISTS,
									new String[]{queueName,_alias._name});
						}
					}
					
					rtnQueue = createQueue(worker, queueName,
							shared, sharedOrdered, isOrdered);
					
				}
			}
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		}
		return rtnQueue;
	}

	/**
	 * A null broker list returns null. An empty list is not checked, so lst.get(0) throws and the
	 * catch wraps that as JMSSubsystemException.
	 */
	private WmTopic createTopic(WmClusterConnectionImpl clusterConn, 
			String topicName) 
		throws JMSSubsystemException {

		WmTopic rtnTopic = null;
		try {
			// the topic is created on the first active broker only
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				String brokerHost = lst.get(0);
				rtnTopic = createTopic(clusterConn.getWorker(brokerHost), topicName);
			}
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
		return rtnTopic;
	}

	/**
	 * Collects one queue array per active broker, in broker order, and keeps only the names found
	 * on all of them. A null broker list passes null on and yields null.
	 */
	private WmQueue[] listQueues(WmClusterConnectionImpl clusterConn) throws JMSSubsystemException {

		WmQueue[] queues = null;
		List<WmQueue[]> queuesFromCluster = null;
		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				String brokerHost;
				queuesFromCluster = new ArrayList<WmQueue[]>();
				Iterator<String> lstIter = lst.iterator();
				while (lstIter.hasNext()) {
					brokerHost = lstIter.next();
					queuesFromCluster.add(listQueues(clusterConn.getWorker(brokerHost)));
				}
			}
			queues = getCommonQueues(queuesFromCluster);
			
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		}
		return queues;
	}

	/**
	 * Same first-broker rule as createTopic: an empty list ends in a wrapped exception, a null
	 * list in null.
	 */
	private WmTopic[] listTopics(WmClusterConnectionImpl clusterConn) throws JMSSubsystemException {

		WmTopic[] topics = null;
		try {
			// only the topics of the first active broker are listed
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				String brokerHost = lst.get(0);
				topics = listTopics(clusterConn.getWorker(brokerHost));
			}			
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
		return topics;
	}

	/**
	 * A null or empty broker list returns null instead of failing.
	 */
	private String[][] listDestinations(WmClusterConnectionImpl clusterConn) throws JMSSubsystemException {

		String[][] destinations = (String[][])null;
		WmConnectionImpl underlyingConn = null;
		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if ( lst != null && lst.size() >  0) {
				String brokerHost = lst.get(0);
				destinations = listDestinations(clusterConn.getWorker(brokerHost));
			} 
			
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		} 
		return destinations;
	}

	private String[] listDurableSubscribers(WmClusterConnectionImpl clusterConn, String topicName) throws JMSSubsystemException {

		String[] durableSubscribers = (String[])null;
		WmConnectionImpl underlyingConn = null;
		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if ( lst != null && lst.size() >  0) {
				String brokerHost = lst.get(0);
				durableSubscribers = listDurableSubscribers(clusterConn.getWorker(brokerHost), topicName);
			} 
			
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		} 
		return durableSubscribers;
	}

	private void deleteQueue(WmClusterConnectionImpl clusterConn, String queueName) 
		throws JMSSubsystemException {

		try {
			// process each cluster worker
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			// A null or empty broker list deletes nothing and raises no error.
			if ( lst != null && lst.size() >  0) {
				String brokerHost;
				Iterator<String> lstIter = lst.iterator();
				while(lstIter.hasNext()) {
					brokerHost = lstIter.next();
					deleteQueue(clusterConn.getWorker(brokerHost), queueName);
				}
			}
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		} 
	}

	private void deleteTopic(WmClusterConnectionImpl clusterConn, String topicName) 
		throws JMSSubsystemException {

		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if ( lst != null && lst.size() >  0) {
				String brokerHost = lst.get(0);
				deleteTopic(clusterConn.getWorker(brokerHost), topicName);
			}
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
	}
	
	/**
	 * Keeps each queue of the first broker whose name appears in every other broker's array, in
	 * the first broker's order. Example: arrays [q1,q2,q3], [q2,q3], [q3,q1] give [q3], because q1
	 * is missing from the second array and q2 from the third. With a single array, every queue is
	 * kept.
	 */
	private WmQueue[] getCommonQueues(List<WmQueue[]> queueLst) throws JMSException {
		
		List<WmQueue> commonQueues = null;
		WmQueue[] firstQueues = (queueLst == null || queueLst.size() == 0) ? null : queueLst.get(0);
		if (firstQueues != null) {
			commonQueues = new ArrayList<WmQueue>();
			WmQueue queue;
			WmQueue[] queuesInOtherBroker;
			boolean matchFoundInBroker, matchFoundInCluster;
			int firstQueuesSize =  firstQueues.length;
			for (int counter = 0; counter < firstQueuesSize; counter++) {
				queue = firstQueues[counter];
				matchFoundInCluster = true;
				if (queueLst.size() >= 2) {
					WmQueue otherQueue;
					int clusterSize = queueLst.size();
					int otherQueuesSize;
					for (int i = 1; i < clusterSize; i++) {
						queuesInOtherBroker = queueLst.get(i);
						// A null or empty array from any other broker rules out the current queue,
						// so such a broker leaves the result null.
						if (queuesInOtherBroker == null || queuesInOtherBroker.length <  1) {
							matchFoundInCluster = false;
							break;
						}
						otherQueuesSize = queuesInOtherBroker.length;
						matchFoundInBroker = false;
						for (int j = 0; j < otherQueuesSize; j++) {
							otherQueue = queuesInOtherBroker[j];
							
							// only queue names are compared, not the queue attributes
							if (queue.getQueueName().equals(otherQueue.getQueueName())) {
								matchFoundInBroker = true;
								break;
							}
						}
						// The loop keeps scanning the remaining brokers after a miss, but once the
						// flag is false it cannot turn true again.
						matchFoundInCluster = matchFoundInCluster && matchFoundInBroker;
					}
				}
				if (matchFoundInCluster)
					commonQueues.add(queue);
			}
		}
		WmQueue[] commonQueueInArr = null;
		// An empty list becomes null, so callers see null both when there are no brokers and when
		// there are no common queues.
		if (commonQueues != null && commonQueues.size() > 0) {
			commonQueueInArr = new WmQueue[commonQueues.size()];
			commonQueueInArr = commonQueues.toArray(commonQueueInArr);
		} 
		return commonQueueInArr;
	}
}
