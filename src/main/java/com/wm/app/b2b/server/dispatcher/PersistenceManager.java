package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.resubmit.ResubmitData;
import com.wm.app.b2b.server.resubmit.ResubmitDataListener;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.Properties;

/**
 * The <code>PersistenceManager</code> owns the local stores of publish-subscribe: the trigger
 * stores (one persistent and one volatile message store per trigger), the inbound store that
 * documents from the messaging provider pass through when inbound queuing is on, the outbound
 * client side queues (regular, retry and publish-on-success) and the resubmission store. It also
 * writes documents to the audit log.
 */
public class PersistenceManager {

    /**
     * These names identify the stores on disk: stores are opened by name, or created if missing,
     * so renaming one leaves its old data unread and starts an empty store.
     */
    private static final String STORE_DIR = "WmRepository4";
    private static final String TRIGGER_ENDPOINT = "TriggerEndpoint";
    private static final String TRIGGER_CONSUMER = "TriggerConsumer";
    private static final String INBOUND_ENDPOINT = "InboundEndpoint";
    private static final String INBOUND_CONSUMER = "InboundConsumer";
    private static final String INBOUND_STORE = "InboundStore";
    private static final String RESUBMIT_STORE = "ResubmitStore";
    private static final String OUTBOUND_ENDPOINT = "OutboundEndpoint";
    private static final String OUTBOUND_PRODUCER = "DefaultOutboundProducer";
    private static final String POS_PRODUCER = "PublishOnSuccessProducer";
    private static final String DEFAULT_SIMPLE_QUEUE = "DefaultOutboundQueue";
    private static final String DEFAULT_RETRY_QUEUE = "DefaultOutboundRetryQueue";
    private static final String POS_SIMPLE_QUEUE = "PublishOnSuccessQueue";

    private static ITSFactory _persistentFactory;
    private static ITSFactory _volatileFactory;
    private static IData _triggerStoreData;
    private static IConsumer _triggerConsumer;
    private static IConsumer _volatileTriggerConsumer;
    private static IConsumer _inboundConsumer;
    private static IMessageStore _inboundStore;
    private static IMessageStore _resubmitStore;
    private static ISimpleQueue _defaultSimpleQueue;
    private static ISimpleQueue _defaultRetrySimpleQueue;
    private static ISimpleQueue _posSimpleQueue;

    private PersistenceManager() {
    }

    /**
     * Opens (creating where needed) the stores under the repository directory.
     */
    public static synchronized void init() throws PersistenceException {
        // A non-null persistent factory marks the stores as open, so later calls return at once.
        // shutdown clears it, which lets the next init or checkInit open them again.
        if (_persistentFactory != null) {
            return;
        }
        try {
            // The store directory sits under the server home and is created on first start.
            File dir = new File(Server.getHomeDir(), STORE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Properties props = new Properties();
            // props is the only source of the database path. Both the factory and the settings
            // returned by getTriggerStore read it from here, so the two always name the same file.
            props.put("fsdata.dbName", new File(dir, "TriggerStore").getPath());
            _triggerStoreData = IDataFactory.create();
            IDataCursor c = _triggerStoreData.getCursor();
            IDataUtil.put(c, "PERSISTENCEMODE", "persistent");
            IData p = IDataFactory.create();
            IDataCursor pc = p.getCursor();
            IDataUtil.put(pc, "fsdata.dbName", props.getProperty("fsdata.dbName"));
            // Each cursor is destroyed once its entries are written.
            pc.destroy();
            IDataUtil.put(c, "PROPERTIES", p);
            c.destroy();

            // Only the persistent factory gets the database path; the volatile factory is given
            // empty properties.
            _persistentFactory = TransientStoreFactory.create(props, ITSFactory.PERSISTENT);
            _volatileFactory = TransientStoreFactory.create(new Properties(), ITSFactory.VOLATILE);
            // Both factories are started before any endpoint, consumer or queue is looked up in
            // them.
            _persistentFactory.start();
            _volatileFactory.start();

            // The two trigger consumers share endpoint and consumer names but live in different
            // factories, so they are separate consumers.
            _triggerConsumer = consumer(_persistentFactory, TRIGGER_ENDPOINT, TRIGGER_CONSUMER);
            _volatileTriggerConsumer = consumer(_volatileFactory, TRIGGER_ENDPOINT, TRIGGER_CONSUMER);
            _inboundConsumer = consumer(_persistentFactory, INBOUND_ENDPOINT, INBOUND_CONSUMER);
            // The inbound and resubmit stores both hang off the inbound consumer, in the
            // persistent factory.
            _inboundStore = store(_inboundConsumer, INBOUND_STORE);
            _resubmitStore = store(_inboundConsumer, RESUBMIT_STORE);
            // resubmitted services run as their data arrives in the store
            _resubmitStore.setListener(new ResubmitDataListener());

            _defaultSimpleQueue = simpleQueue(_persistentFactory, DEFAULT_SIMPLE_QUEUE);
            _defaultRetrySimpleQueue = simpleQueue(_persistentFactory, DEFAULT_RETRY_QUEUE);
            _posSimpleQueue = simpleQueue(_persistentFactory, POS_SIMPLE_QUEUE);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Opens the endpoint and consumer if they exist, otherwise creates them with client
     * acknowledgement. Because of this, running init again reopens what is kept on disk.
     */
    private static IConsumer consumer(ITSFactory factory, String endpointId, String consumerName) throws TSException {
        IEndPoint ep = factory.endpointExists(endpointId) ? factory.getEndpoint(endpointId) : factory.createEndpoint(endpointId);
        return ep.consumerExists(consumerName) ? ep.getConsumer(consumerName)
                : ep.createConsumer(consumerName, IEndPoint.CLIENT_ACKNOWLEDGE);
    }

    private static IMessageStore store(IConsumer consumer, String name) throws TSException {
        return consumer.messageStoreExists(name) ? consumer.getMessageStore(name)
                : consumer.createMessageStore(name, IEndPoint.CLIENT_ACKNOWLEDGE);
    }

    /**
     * Outbound and trigger simple queues are always created as persistent.
     */
    private static ISimpleQueue simpleQueue(ITSFactory factory, String name) throws TSException {
        return factory.simpleQueueExists(name) ? factory.getSimpleQueue(name)
                : factory.createSimpleQueue(name, ITSFactory.PERSISTENT);
    }

    /**
     * Any accessor that calls this opens the stores on first use. The synchronization lives in
     * init.
     */
    private static void checkInit() throws PersistenceException {
        if (_persistentFactory == null) {
            init();
        }
    }

    /** Closes all stores. */
    public static synchronized void shutdown() {
        // The consumer, store and queue fields are not cleared here; the next init assigns them
        // again.
        closeFactory(_persistentFactory);
        closeFactory(_volatileFactory);
        _persistentFactory = null;
        _volatileFactory = null;
    }

    private static void closeFactory(ITSFactory f) {
        if (f != null) {
            try {
                // Each factory is stopped before it is closed. An error is logged rather than
                // thrown, so the second factory is still closed.
                f.stop();
                f.close();
            } catch (TSException e) {
                JournalLogger.logError(998, 98, e.toString());
            }
        }
    }

    // ------------------------------------------------------------------ triggers

    /**
     * Creates (or opens) the message store of a trigger; the volatile one is kept in memory only.
     */
    public static Object createTriggerMsgStore(String triggerName, boolean isVolatile) throws PersistenceException {
        checkInit();
        // With exactly-once on, a volatile trigger gets a SimpleQueue instead of an IMessageStore,
        // which is why the result is Object and callers must handle both.
        if (isVolatile && DispatchFacade.isExactlyOnce()) {
            // the exactly-once consumer and dispatcher take a trigger's volatile documents from its simple queue
            return createSimpleTriggerQueue(triggerName);
        }
        try {
            return store(isVolatile ? _volatileTriggerConsumer : _triggerConsumer, triggerName);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    public static void deleteTriggerMsgStore(String triggerName, boolean isVolatile) throws PersistenceException {
        checkInit();
        IConsumer consumer = isVolatile ? _volatileTriggerConsumer : _triggerConsumer;
        try {
            // Deleting a store that does not exist does nothing.
            if (consumer.messageStoreExists(triggerName)) {
                consumer.deleteMessageStore(triggerName);
            }
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    /** Stores a document in each of the trigger stores it is delivered to. */
    public static void persistToTriggerStores(String msgId, long seqno, Object msg, IMessageStore[] stores,
                                              boolean isVolatile) throws PersistenceException {
        checkInit();
        try {
            // Volatile documents go through persistVolatile on the in-memory consumer; all others
            // go through persist on the persistent one.
            if (isVolatile) {
                _volatileTriggerConsumer.persistVolatile(msgId, seqno, msg, stores);
            } else {
                _triggerConsumer.persist(msgId, seqno, msg, stores);
            }
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Does not call checkInit, so nothing happens if the stores were never opened. Errors are
     * logged, not thrown.
     */
    public static void shutDownTriggerStores() {
        try {
            if (_triggerConsumer != null) {
                _triggerConsumer.stop();
            }
            if (_volatileTriggerConsumer != null) {
                _volatileTriggerConsumer.stop();
            }
        } catch (TSException e) {
            JournalLogger.logError(998, 98, e.toString());
        }
    }

    public static IConsumer getTriggerConsumer() {
        try {
            // If opening the stores fails, the error is only logged, and the consumer returned may
            // be null.
            checkInit();
        } catch (PersistenceException e) {
            JournalLogger.logError(998, 98, e.toString());
        }
        return _triggerConsumer;
    }

    /** The settings of the trigger store (PERSISTENCEMODE and PROPERTIES). */
    public static IData getTriggerStore() {
        try {
            // As in getTriggerConsumer, a failure to open is logged, and the result may be null.
            checkInit();
        } catch (PersistenceException e) {
            JournalLogger.logError(998, 98, e.toString());
        }
        return _triggerStoreData;
    }

    /** A simple queue of the given name, used for a trigger when the stores are migrated. */
    public static SimpleQueue createSimpleTriggerQueue(String name) throws PersistenceException {
        checkInit();
        try {
            SimpleQueue queue = new SimpleQueue();
            // Opens the queue of this name if it exists, otherwise creates it in the persistent
            // factory.
            queue.setSimpleQueue(simpleQueue(_persistentFactory, name));
            return queue;
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    // ------------------------------------------------------------------ inbound

    /** The store that inbound documents pass through, for the router to deliver to triggers. */
    public static IMessageStore getInboundStore() throws PersistenceException {
        checkInit();
        return _inboundStore;
    }

    public static void setInboundListener(IMessageListener listener) throws PersistenceException {
        checkInit();
        try {
            // Replaces any listener already set on the inbound store.
            _inboundStore.setListener(listener);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    public static void persistInboundMessage(String msgId, long seqNo, DispatcherMessage message) throws PersistenceException {
        checkInit();
        try {
            _inboundStore.persist(msgId, seqNo, message);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The three arrays are taken index by index, one document per index.
     */
    public static void persistInboundMessage(String[] msgIds, long[] seqNos, DispatcherMessage[] messages) throws PersistenceException {
        checkInit();
        try {
            _inboundStore.persist(msgIds, seqNos, messages);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    public static void persistResubmitData(String[] msgIds, long[] seqNos, ResubmitData[] data) throws PersistenceException {
        checkInit();
        try {
            // Data persisted here reaches the ResubmitDataListener set in init.
            _resubmitStore.persist(msgIds, seqNos, data);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    public static IMessageStore getResubmitStore() throws PersistenceException {
        checkInit();
        return _resubmitStore;
    }

    // ------------------------------------------------------------------ outbound

    public static ISimpleQueue getDefaultSimpleQueue() throws PersistenceException {
        checkInit();
        return _defaultSimpleQueue;
    }

    public static ISimpleQueue getDefaultRetrySimpleQueue() throws PersistenceException {
        checkInit();
        return _defaultRetrySimpleQueue;
    }

    public static ISimpleQueue getPosSimpleQueue() throws PersistenceException {
        checkInit();
        return _posSimpleQueue;
    }

    /**
     * The store of the outbound documents kept by an earlier store format, for migration into the
     * client side queue; null when there is none.
     */
    public static IMessageStore getDefaultOutboundProducer() throws PersistenceException {
        return existingProducer(OUTBOUND_PRODUCER);
    }

    public static IMessageStore getPublishOnSuccessProducer() throws PersistenceException {
        return existingProducer(POS_PRODUCER);
    }

    /**
     * Never creates anything: null when either the outbound endpoint or the named producer is
     * absent.
     */
    private static IMessageStore existingProducer(String name) throws PersistenceException {
        checkInit();
        try {
            if (!_persistentFactory.endpointExists(OUTBOUND_ENDPOINT)) {
                return null;
            }
            IEndPoint ep = _persistentFactory.getEndpoint(OUTBOUND_ENDPOINT);
            return ep.producerExists(name) ? ep.getProducer(name) : null;
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    // ------------------------------------------------------------------ audit

    /** Writes a document to the document audit log with the given status. */
    public static void auditLogDocument(DispatcherMessage message, String clientId, int status) {
        // A null message is ignored.
        if (message == null) {
            return;
        }
        try {
            Object data = message.getData();
            // Data that is not an IData is audited as null. Any Throwable is only logged at debug
            // level, so a failed audit never reaches the caller.
            AuditLogManager.auditLogDocument(data instanceof IData ? (IData) data : null, message.getMsgID(), message.getType(), clientId, status);
        } catch (Throwable t) {
            JournalLogger.logDebug(998, 98, "Unable to audit document: " + t);
        }
    }

    /** Writes a document the in-doubt resolver turned down to the audit log. */
    public static void auditLogDocumentIndoubtResolver(IMessage message, String transportName, int status) {
        // A DispatcherMessage goes through auditLogDocument, where errors are caught. Other
        // messages are audited only when their data is an IData, and errors on that path
        // propagate.
        if (message instanceof DispatcherMessage) {
            auditLogDocument((DispatcherMessage) message, transportName, status);
        } else if (message != null && message.getData() instanceof IData) {
            AuditLogManager.auditLogDocument((IData) message.getData(), message.getMsgID(), message.getType(), transportName, status);
        }
    }
}
