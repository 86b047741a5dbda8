package com.webmethods.lwq.management;

import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.webmethods.lwq.QueueStoreFactory;

/**
 * Stand-in for the local queue library's LwqAdmin: administration of the queues of one store id.
 * A suspended queue refuses every read and write until it is resumed.
 */
public class LwqAdmin {

    private final String storeId;

    private LwqAdmin(String storeId) {
        this.storeId = storeId;
    }

    public static LwqAdmin getInstance(String storeId) {
        return new LwqAdmin(storeId);
    }

    public void suspendQueue(String queueName) throws LwqException {
        QueueStoreFactory.getInstance().getQueueStore(storeId, Message.StorageType.Guaranteed)
                .setQueueSuspended(queueName, true);
    }

    public void resumeQueue(String queueName) throws LwqException {
        QueueStoreFactory.getInstance().getQueueStore(storeId, Message.StorageType.Guaranteed)
                .setQueueSuspended(queueName, false);
    }
}
