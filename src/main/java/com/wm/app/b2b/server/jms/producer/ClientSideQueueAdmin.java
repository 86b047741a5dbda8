package com.wm.app.b2b.server.jms.producer;

import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.management.LwqAdmin;

/**
 * LWQ lightweight queue administration interface for client side queues (CSQ).
 *
 */
public class ClientSideQueueAdmin 
{
	private LwqAdmin _lwqAdmin;
	
	public ClientSideQueueAdmin()
	{
		// All admin calls act on the single CSQ queue store shared by every alias.
		_lwqAdmin =  LwqAdmin.getInstance(ClientSideQueueFactory.CSQ_STORE_ID);
	}
	
	/**
	 * Suspend Queue Access
	 * Suspends access to the specified queue from user interface and system components.
	 *
	 * @param queueName name of queue to suspend
	 * @throws LwqException
 	 */
	public void suspendQueue(String queueName)
		throws LwqException
	{
		// While suspended, the queue cannot be accessed by user interface or system components
		// until resumeQueue is called.
		_lwqAdmin.suspendQueue(queueName);
	}

	/**
	 * Resume Queue Access
	 * Resume access to the specified queue from user interface and system components.  
	 * Indicates that the queue can be read from and written to.
	 * 
	 * @param queueName name of queue to resume
	 * @throws LwqException
 	 */
	public void resumeQueue(String queueName)
		throws LwqException
	{
		// Must follow every suspendQueue, or the queue stays inaccessible.
		_lwqAdmin.resumeQueue(queueName);
	}	
}
