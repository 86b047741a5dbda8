/*
 * Builds transacted sessions on the alias's one connection and passes destination administration
 * to base-class helpers. Session creation first checks availability. It then picks an XA session
 * when the alias transaction type is 2, or a locally transacted session otherwise, and sorts
 * failures into resource-unavailable or subsystem errors. The broker-URL overload and each admin
 * method reuse the same connection field, so all work here goes through that one connection.
 */
package com.wm.app.b2b.server.jms;

import com.webmethods.jms.WmQueue;
import com.webmethods.jms.WmTopic;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

class ConnectionHandle7Impl extends ConnectionHandle {
    // constructor
    ConnectionHandle7Impl(ConnectionAlias alias) {
        super(alias);
    }
    
    // get a TransactedSession from this connection
    @Override
    TransactedSession createTransactedSession(String asset)
        throws JMSSubsystemException, ResourceUnavailableException {
        // The check comes before any use of the connection, so a disabled alias fails fast with
        // its name in the message.
        if (!isAvailable())
            throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, 
                new String[] { _alias.getName() });
        try {
            if (_alias.getTransactionType() == 2) {
                // The cast assumes the connection was opened as an XAConnection; if it was not,
                // the ClassCastException reaches the Throwable branch and becomes a
                // JMSSubsystemException.
                XASession xasession = ((XAConnection)connection).createXASession();
                return new TransactedSession(xasession);
            }
            // Because the session is transacted, JMS ignores the acknowledge mode and ties
            // acknowledgement to commit.
            return new TransactedSession(connection.createSession(true, Session.CLIENT_ACKNOWLEDGE));
        } catch (JMSException jmse) {
            // fatal errors fail the subsystem, all others mark the resource as unavailable
            if ((_alias.getErrorResolver() == null) ||
                !_alias.getErrorResolver().isFatal(jmse)) {
                throw new ResourceUnavailableException(jmse);
            }
            throw new JMSSubsystemException(jmse);
        } catch (Throwable t) {
            // Unexpected failures are logged here before wrapping, unlike JMSException failures,
            // which are only rethrown.
            Server.logError(t);
            throw new JMSSubsystemException(t);
        }
    }
    
    // xa multisend is not available
    @Override
    boolean isXAMultisendAvailable() {
        return false;
    }

    // get a TransactedSession from this connection
    @Override
    TransactedSession createTransactedSession(String asset, String brokerURL)
        throws JMSSubsystemException, ResourceUnavailableException {
        // the broker URL is ignored
        return createTransactedSession(asset);
    }

	@Override
	public WmQueue createQueue(String queueName, boolean sharedState, boolean sharedStateOrdering, boolean priorityOrdering) throws JMSSubsystemException
	{			
		// Each admin override passes the inherited connection field to the matching base-class
		// helper.
		return createQueue(connection, queueName, sharedState, sharedStateOrdering, priorityOrdering);
	}

	@Override
	public WmTopic createTopic(String topicName) throws JMSSubsystemException
	{
		return createTopic(connection, topicName);
	}

	@Override
	public String[][] listDestinations() throws JMSSubsystemException
	{
		return listDestinations(connection);		
	}

	@Override
	public WmQueue[] listQueues() throws JMSSubsystemException {
		return listQueues(connection);
	}

	@Override
	public WmTopic[] listTopics() throws JMSSubsystemException {
		return listTopics(connection);
	}

	@Override
	public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
		return listDurableSubscribers(connection, topicName);
	}

	@Override
	public boolean isClusterFactory() {		
		return false;
	}

	@Override
	public void deleteQueue(String queueName) throws JMSSubsystemException {
		deleteQueue(connection, queueName);
	}

	@Override
	public void deleteTopic(String topicName) throws JMSSubsystemException {
		deleteTopic(connection, topicName);
	}	
}
