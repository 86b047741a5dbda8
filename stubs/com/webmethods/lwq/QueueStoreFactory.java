package com.webmethods.lwq;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the local queue library's QueueStoreFactory: hands out one QueueStore per store id,
 * kept in the folder of that id under the base directory. The base directory is the system
 * property "lwq.store.dir", or "lwq" in the working directory when it is not set.
 */
public class QueueStoreFactory {

    private static final QueueStoreFactory INSTANCE = new QueueStoreFactory();

    private final Map<String, QueueStore> stores = new HashMap<String, QueueStore>();

    private QueueStoreFactory() {
    }

    public static QueueStoreFactory getInstance() {
        return INSTANCE;
    }

    /** The open store of that id, opened (and its folder made) on first use or after close. */
    public synchronized QueueStore getQueueStore(String id, Message.StorageType storageType) throws LwqException {
        if (id == null || id.length() == 0) {
            throw new LwqException("A store id is required");
        }
        QueueStore s = stores.get(id);
        if (s == null || s.isClosed()) {
            File base = new File(System.getProperty("lwq.store.dir", "lwq"));
            s = new QueueStore(id, new File(base, QueueStore.fileName(id)), storageType);
            stores.put(id, s);
        }
        return s;
    }
}
