package com.wm.app.b2b.server.jms.producer;

import com.webmethods.lwq.ExplicitAckQueue;
import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.webmethods.lwq.QueueStore;
import com.webmethods.lwq.QueueStoreFactory;
import com.webmethods.lwq.ext.FifoQueue;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.JournalLogger;

/**
 * Factory used for creating a managing CSQ instances which in turn manage their
 * data through LWQ queues.  All CSQ instances are managed within a single LWQ
 * {@link QueueStore} securing all its data.  There is a one-to-one relationship
 * between a CSQ and its underlying data.
 *
 */
public class ClientSideQueueFactory 
{
	public static final String RETRY_QUEUE_PREFIX = "_wmRetryQueue";
	public static final String CSQ_STORE_ID		  = "JMS_CSQ";

	/** {@link QueueStore} used to manage all CSQs and their data. */
	private QueueStore queueStore = null;

	/**
	 * Constructor which creates the underlying {@link QueueStore}
	 * @throws LwqException
	 */
	public ClientSideQueueFactory()
	throws LwqException
	{
		// We are going to need to temporarily set the classloader to our own classloader
		// in order to load in the  appropriate Storage protocol class.
		ClassLoader loader = null;
		try {
			loader = Thread.currentThread().getContextClassLoader();
			// The store is created with the server class loader as the context loader so the
			// storage protocol class can be found. The finally block restores the caller's loader
			// even when creation fails.
			Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
			queueStore = QueueStoreFactory.getInstance().getQueueStore(CSQ_STORE_ID, Message.StorageType.Guaranteed);
		} catch (LwqException lwqe){
			lwqe.printStackTrace();
			throw lwqe;
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}
	
	/**
	 * Creates a CSQ associated with the specified {@link ConnectionAlias}.  If the 
	 * underlying data storage does not exist, a new one is created and initialized.
	 * @param alias The {@link ConnectionAlias} associated with the client side queue.
	 * @return {@link ClientSideQueue}
	 */
	public ClientSideQueue create(ConnectionAlias alias) throws LwqException
	{
		String primaryQueueName = alias.getName();
		// The retry queue name is the alias name with the suffix, so each alias owns exactly one
		// primary and one retry queue in the shared store.
		String retryQueueName = alias.getName() + RETRY_QUEUE_PREFIX;
		try {
			// Existing queues are reopened rather than recreated, so messages persisted before a
			// restart are kept.
			if (!queueStore.queueExists(primaryQueueName)){
				queueStore.createQueue(primaryQueueName, FifoQueue.class);
			}
			if (!queueStore.queueExists(retryQueueName)){
				queueStore.createQueue(retryQueueName, FifoQueue.class);
			}
			ExplicitAckQueue primaryQueue = queueStore.openExplicitAckQueue( primaryQueueName );
			ExplicitAckQueue retryQueue = queueStore.openExplicitAckQueue( retryQueueName );
	
			long csqSize = alias.getCSQSize();
			// A negative CSQ size means no limit. Only the primary queue is capped; the retry
			// queue has no maximum set.
			if (csqSize < 0) {
				primaryQueue.setMaximumSize(Long.MAX_VALUE);
			} else {
				primaryQueue.setMaximumSize(csqSize);
			}
	
			// create the ClientSideQueue from the LWQ queue
			return new ClientSideQueue(alias, primaryQueueName, primaryQueue, retryQueueName, retryQueue);
		} catch (LwqException lwqe){
			lwqe.printStackTrace();
			throw lwqe;
		}
	}

	/**
	 * Destroys the underlying LWQ queue and all contained messages.
	 * @throws LwqException
	 */
	public void destroy(String name) 
	throws LwqException 
	{
		try {
			// Destroys only the named queue; a retry queue must be destroyed by its own name.
			queueStore.destroyQueue(name);
		} catch (LwqException lwqe){
			lwqe.printStackTrace();
			throw lwqe;
		}
	}
	
	/**
	 * Closes the associated {@link QueueStore} and all contained 
	 * queues.  Messages are not destroyed within the queues. 
	 */
	public void shtdown()
	{
		try {
			// Close failures are only logged, so shutdown never throws.
			queueStore.close();
		} catch (Exception ex) {
			JournalLogger.logError(23, 134, ex.toString());
		}
	}
}
