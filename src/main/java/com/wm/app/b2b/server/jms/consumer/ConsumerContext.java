/*
 * Holds one JMS session and one message consumer per destination, hands those consumers out
 * round-robin through getNextIndex, and keeps an idle flag that callers set and read. The
 * constructor rejects a null session or an empty consumer array, so every method can assume at
 * least one consumer until destroy runs. destroy closes the consumers before the session and then
 * drops both references.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import javax.jms.MessageConsumer;
import javax.jms.Session;

class ConsumerContext 
{
	private Session _session;
	/**
	 * Order matches the destination order used by the code that built the context, so index j
	 * refers to the j-th destination.
	 */
	private MessageConsumer[] _messageConsumers;
	
	protected boolean _idle = false;
	protected int _nextIndex = 0;
	
    /**
     * A ConsumerContext holds the consumer resources for a trigger.
     * 
	 * @param session  
	 * @param messageConsumer
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException 
     */
	public ConsumerContext(Session session,
						   MessageConsumer[] messageConsumer)
		throws JMSSubsystemException, ResourceUnavailableException
	{				
		if(session == null)
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "session");
		}
		if(messageConsumer == null || messageConsumer.length < 1)
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "messageConsumer");
		}
		
		_session = session;
		_messageConsumers = messageConsumer;
	}
		
	public Session getSession()
	{
		return _session;
	}		
		
	public boolean isIdle()
	{
		return _idle;
	}
	
	public void setIdle(boolean idle)
	{
		_idle = idle;
	}
	
	public MessageConsumer getMessageConsumer(int index)
	{
		return _messageConsumers[index];
	}
	
    // return the current index and advance, cycling through the consumers, eg 
    // start at 1 (size = 3) -> 1, 2, 0, 1 ...
	int getNextIndex() {
	    // The wrap check runs before the read, so the returned index is always in range; with
	    // three consumers and _nextIndex at 3 it returns 0 and leaves 1.
	    if (_nextIndex >= _messageConsumers.length) {
	        _nextIndex = 0;
	    }
	    return _nextIndex++;
	}
	public MessageConsumer[] getMessageConsumers()
	{
		return _messageConsumers;
	}
	
	public int getMessageConsumerCount()
	{
		// The array is null only after destroy, so a destroyed context reports zero consumers.
		if(_messageConsumers != null)
		{
			return _messageConsumers.length;
		}
		return 0;
	}
		
	public synchronized void destroy()
	{				
		if(_messageConsumers != null)
		{
			try
			{
				// A failing close ends the loop and is logged only at debug level; the finally
				// still clears the array, so a second destroy skips this block.
				for(int i = 0; i < _messageConsumers.length; i++)
				{
					_messageConsumers[i].close();
				}
			}
			catch(Exception jmse)
			{
				JournalLogger.logDebug(59, 134, jmse);
			}
			finally
			{
				_messageConsumers = null;
			}
		}
			
		// Nulling the session in finally, together with synchronized, makes repeated destroy calls
		// do nothing.
		if(_session != null)
		{
			try
			{
				_session.close();	
			}
			catch(Exception jmse)
			{
				JournalLogger.logError(59, 134, jmse);
			}
			finally 
			{
				_session = null;
			}		
		}				
	}
}
