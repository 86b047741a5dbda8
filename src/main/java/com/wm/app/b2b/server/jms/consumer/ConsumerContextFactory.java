/*
 * Builds the ConsumerContext a trigger receives through. It opens a session on the trigger's
 * connection alias, transacted or with the trigger's acknowledge mode, then creates one consumer
 * per destination-filter pair in list order. Queues and topics without a durable subscriber name
 * get a plain consumer with the pair's message selector. Topics with a non-blank durable
 * subscriber name get a durable subscriber whose name is encoded by the alias and then by
 * encodeName.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/*
 * This class defines how the consumer context necessary to receive messages
 * from a given destination should be created
 */

public class ConsumerContextFactory 
{
	protected ConnectionAlias _connectionAlias;
 	protected JMSTrigger _trigger;
 	/**
 	 * Read once at construction; both getDestinationCount and the consumer array size come from
 	 * this list.
 	 */
 	protected ArrayList<JMSDestinationFilterPair> _destinations;
 		
 	ConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger)
 	{
 		_connectionAlias = connectionAlias;
 		_trigger = trigger;
 		_destinations = _trigger.getDestinationFilterPairs();
 	}
 	
	public int getDestinationCount()
	{
		return _destinations.size();
	}

 	public ConsumerContext createConsumerContext() 
 		throws JMSSubsystemException,
 		ResourceUnavailableException
 	{
 		Session session;
 		// A transacted session takes no acknowledge mode, so the trigger's mode is used only on
 		// the non-transacted path.
 		if(_connectionAlias.isTransacted())
 		{
 			session = _connectionAlias.createTransactedSession(_trigger.getName());
 		}
 		else
 		{
 			session =  
 			_connectionAlias.createSession(_trigger.getName(), 
 										   _trigger.getAcknowledgeMode());
 		}
 		MessageConsumer[] messageConsumer = createMessageConsumerList(session);
 		return new ConsumerContext(session, messageConsumer);
 	}
 	
 	protected MessageConsumer[] createMessageConsumerList(Session session)
 		throws JMSSubsystemException, ResourceUnavailableException 
 	{
 		// An empty destination list yields an empty array, which the ConsumerContext constructor
 		// then rejects with JMSSubsystemException.
 		MessageConsumer[] messageConsumer = new 
 		MessageConsumer[_destinations.size()];
 		try
 		{
 			for(int j = 0; j < _destinations.size(); j++)
 			{
 				messageConsumer[j] = 
 					createMessageConsumer(_destinations.get(j), session);
 			}
 			return messageConsumer;
 		}
 		catch(InvalidDestinationException ide)
 		{
 			throw new JMSSubsystemException(ide);
 		}
 		catch(JMSException jmse)
 		{
 			throw new ResourceUnavailableException(jmse);
 		}
 	}
 	
 	protected MessageConsumer createMessageConsumer(
 			JMSDestinationFilterPair destinationFilterPair, Session session) 
 	 	throws JMSSubsystemException, ResourceUnavailableException, JMSException
 	{
 		MessageConsumer messageConsumer = null;
 		String destinationName = destinationFilterPair.getDestinationName();
		int destinationType = destinationFilterPair.getDestinationType();
		String messageSelector = destinationFilterPair.getMesageSelector();	
		Destination destination = 
		 							_connectionAlias.
		 							getDestination(	destinationName, 
		 								 			destinationType);
		
		// destination type 0 is a queue
		if(destinationType == 0)
		{
			messageConsumer = session.createConsumer(destination, messageSelector);
		}
		else
		{	
			String durableSubscriberName = 
										destinationFilterPair.
												getDurableSubscriberName();
			boolean noLocal = 
						destinationFilterPair.getDurableSubscriberNoLocal();
		
			// A null or all-whitespace name falls through to a plain, non-durable consumer.
			if(durableSubscriberName != null && durableSubscriberName.trim().length() > 0)
			{				
				// The alias encoding runs first; encodeName is then applied to its result.
				durableSubscriberName = 
					_connectionAlias.encodeNirvanaDurableSubscriberName(durableSubscriberName);
				
				messageConsumer = 
					session.createDurableSubscriber((Topic) destination,
													encodeName(durableSubscriberName),
													messageSelector, 
													noLocal);
			}
			else
			{
				messageConsumer = session.createConsumer(destination, 
																 messageSelector);
			}
		}
		return messageConsumer;
 	}
 	
	protected String encodeName(String name)
	{
		// Each colon becomes an underscore and nothing else changes, so "a:b:c" becomes "a_b_c".
		return name.replace( ':', '_');
	}	
}
