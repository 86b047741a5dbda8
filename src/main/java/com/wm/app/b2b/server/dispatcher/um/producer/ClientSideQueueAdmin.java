package com.wm.app.b2b.server.dispatcher.um.producer;

import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.management.LwqAdmin;

/**
 * This acts on the same LWQ store ID that the factory uses, so queue names given here refer to CSQ
 * queues.
 */
public class ClientSideQueueAdmin {

    /** Handle to the LWQ administration object */
    private LwqAdmin _lwqAdmin;

    /** Instantiate the object */
    public ClientSideQueueAdmin() {
        _lwqAdmin = LwqAdmin.getInstance(ClientSideQueueFactory.CSQ_STORE_ID);
    }

    /**
     * Suspend a persistent queue
     * @param queueName the persistent queue to suspend.
     * @throws LwqException on error
     */
    public void suspendQueue(final String queueName) throws LwqException {
        _lwqAdmin.suspendQueue(queueName);
    }

    /**
     * Resume a persistent queue
     * @param queueName the persistent queue to resume.
     * @throws LwqException on error
     */
    public void resumeQueue(final String queueName) throws LwqException {
        _lwqAdmin.resumeQueue(queueName);
    }

}
