package com.wm.app.b2b.server.dispatcher.um.producer;

import com.webmethods.lwq.ExplicitAckQueue;
import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.webmethods.lwq.QueueStore;
import com.webmethods.lwq.QueueStoreFactory;
import com.webmethods.lwq.ext.FifoQueue;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.util.JournalLogger;

public class ClientSideQueueFactory {

    /**
     * This is appended to the alias name, so alias "A" gets the retry queue "A_wmRetryQueue".
     */
    public static final String RETRY_QUEUE_PREFIX = "_wmRetryQueue";

    /**
     * The LWQ storage store prefix for the Client Side queue
     * business logic is split into the CSQ and the retryQueue.
     */
    public static final String CSQ_STORE_ID = "MESSAGING_CSQ";

    /**
     * Handle to the LWQ store for the Client Side Queue.
     */
    private QueueStore queueStore = null;

    /**
     * Constructor to instantiate a UM CSQ factory object.
     * @throws LwqException on error
     */
    public ClientSideQueueFactory() throws LwqException {
        ClassLoader loader = null;
        try {
            // The context class loader is switched to the server loader only while the store is
            // obtained; the finally restores the caller's loader.
            loader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(
                    ServerClassLoader.getCurrent());

            queueStore = QueueStoreFactory.getInstance().getQueueStore(
            		CSQ_STORE_ID, Message.StorageType.Guaranteed);
        } catch (LwqException lwqe) {
            lwqe.printStackTrace();
            throw lwqe;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Instantiate a UM CSQ.
     * @param alias the UMConnectionAlias which will use this UM CSQ.
     * @return a handle to the UM CSQ.
     * @throws LwqException on error.
     */
    public ClientSideQueue create(final UMConnectionAlias alias) throws LwqException {
        // The primary queue is named after the alias, so two aliases with the same name would
        // share a queue.
        String primaryQueueName = alias.getName();
        String retryQueueName = alias.getName() + RETRY_QUEUE_PREFIX;

        try {
            // The existence checks let a restart reopen existing queues and keep persisted
            // messages.
            if (!queueStore.queueExists(primaryQueueName)) {
                queueStore.createQueue(primaryQueueName, FifoQueue.class);
            }

            if (!queueStore.queueExists(retryQueueName)) {
                queueStore.createQueue(retryQueueName, FifoQueue.class);
            }
           
            ExplicitAckQueue primaryQueue = queueStore.openExplicitAckQueue(primaryQueueName);
            ExplicitAckQueue retryQueue = queueStore.openExplicitAckQueue(retryQueueName);

            long csqSize = alias.getCSQSize();
            // Any negative CSQ size means no practical limit; zero or above is passed to the queue
            // as is.
            if (csqSize < 0) {
                /**
                 * The user wants this queue to be infinite in size,
                 * we indeed limit it to Long.MAX_VALUE.
                 */
                primaryQueue.setMaximumSize(Long.MAX_VALUE);
            } else {
            	primaryQueue.setMaximumSize(csqSize);
            }

            ClientSideQueue csq = new ClientSideQueue(alias, 
            		primaryQueueName, primaryQueue, 
            		retryQueueName, retryQueue);
            return csq;
        } catch (LwqException lwqe) {
            lwqe.printStackTrace();
            throw lwqe;
        }
    }

    /**
     * Destroy a VirtualQueue which was already created.
     * @param name name of the queue to be destroyed
     * @throws LwqException on error.
     */
    public void destroy(final String name) throws LwqException {
        try {
            queueStore.destroyQueue(name);
        } catch (LwqException lwqe) {
            lwqe.printStackTrace();
            throw lwqe;
        }
    }

    /**
     * Shutdown the factory.
     */
    public void shtdown() {
        try {
            queueStore.close();
        } catch (Exception ex) {
            JournalLogger.logError(23, 153,
                    ex.toString());
        }
    }

}
