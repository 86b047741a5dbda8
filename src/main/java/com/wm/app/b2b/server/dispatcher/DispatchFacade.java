package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManagerHelper;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueAdmin;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * The <code>DispatchFacade</code> starts and stops publish-subscribe: the local stores, the
 * messaging connection aliases, the Broker transports and dispatcher managers when a Broker is
 * configured, the client side queue, the trigger manager and the join manager.
 */
public class DispatchFacade {

    private static RuntimeConfiguration _runtime;
    private static ClientSideQueueFactory _csqFactory;
    private static ClientSideQueueAdmin _csqAdmin;
    private static boolean _initialized = false;
    private static boolean _started = false;

    private DispatchFacade() {
    }

    /** Initializes publish-subscribe with the transport settings of dispatch.cnf. */
    public static void init() {
        init(null);
    }

    /**
     * Initializes publish-subscribe; <code>transportProps</code> replaces the transport settings of
     * dispatch.cnf when given.
     */
    public static synchronized void init(IData transportProps) {
        try {
            PersistenceManager.init();
        } catch (Exception e) {
            JournalLogger.logError(998, 98, "Unable to open the trigger stores: " + e);
        }
        // the aliases of the runtime configuration (below) create their client side queues with it
        if (_csqFactory == null) {
            // The factory and admin are made only when no factory exists. If the factory fails it
            // stays null, and the next init tries it again and also makes a new admin.
            try {
                _csqFactory = new ClientSideQueueFactory();
            } catch (Exception e) {
                JournalLogger.logError(998, 98, "Unable to open the client side queue: " + e);
            }
            _csqAdmin = new ClientSideQueueAdmin();
        }
        // the dispatcher managers also run the local triggers, so they are made without a Broker too
        if (CommsFactory.getFactory("BROKERTRANSPORTFACTORY") == null) {
            // The factory is registered only once. A later init with other transportProps does not
            // replace a factory that is already registered.
            try {
                // Transport properties passed in take precedence over dispatch.cnf.
                IData factory = getFactoryProps(transportProps != null ? transportProps : Configurator.getTransportProps());
                if (Configurator.isBrokerConfigured() && factory != null) {
                    // the factory named by CLASS, with the Broker clients of its endpoints
                    CommsFactory.registerFactoryAndInitialize(BrokerTransportFactory.FACTORY_TYPE, factory);
                } else {
                    // Without a Broker the factory is registered but not initialized, and gets an
                    // empty endpoint set when none is stored.
                    IData endpoints = factory == null ? null : IDataUtil.getIData(factory.getCursor(), Configurator.KEY_ENDPOINTS);
                    CommsFactory.registerTransportFactory(BrokerTransportFactory.FACTORY_TYPE,
                            new BrokerTransportFactory(endpoints != null ? endpoints : IDataFactory.create()));
                }
                // one code path: its consumers and trigger stores are of one kind (exactly-once: simple queues)
                DispatcherManager.create(codePath());
            } catch (Exception e) {
                JournalLogger.logError(998, 98, "Unable to initialize the Broker transports: " + e);
            }
        }
        // the aliases: the Broker alias reads the transport factory made above
        if (_runtime == null) {
            _runtime = new RuntimeConfiguration();
        }
        try {
            TriggerManager.init();
        } catch (CommException e) {
            Server.logError(e);
        }
        try {
            JoinManager.init();
        } catch (Exception e) {
            Server.logError(e);
        }
        // Set even when a stage above failed, so start() will not run init again.
        _initialized = true;
    }

    /** Whether the exactly-once code path runs: a Broker is configured and exactly-once is supported. */
    public static boolean isExactlyOnce() {
        return Configurator.isBrokerConfigured() && Configurator.isExactlyOnceSupported();
    }

    /** The code path of the dispatcher manager that runs publish-subscribe. */
    public static String codePath() {
        return isExactlyOnce() ? DispatcherManagerHelper.CODE_PATH_EXACTLY_ONCE_NAME : DispatcherManagerHelper.CODE_PATH_DEFAULT_NAME;
    }

    private static IData getFactoryProps(IData transports) {
        if (transports == null) {
            return null;
        }
        IDataCursor c = transports.getCursor();
        IData factory = IDataUtil.getIData(c, Configurator.KEY_BROKER_FACTORY);
        c.destroy();
        return factory;
    }

    /** Starts the alias connections, the triggers and, with inbound queuing, the message router. */
    public static synchronized void start() {
        // start() initializes on demand. A repeated start is a no-op until shutDown() clears
        // _started.
        if (!_initialized) {
            init();
        }
        if (_started) {
            return;
        }
        if (Configurator.isBrokerConfigured()) {
            try {
                // the Broker clients go online before the aliases and triggers use them
                CommsFactory.start();
            } catch (Exception e) {
                Server.logError(e);
            }
        }
        _runtime.startup();
        try {
            TriggerManager.start();
        } catch (CommException e) {
            Server.logError(e);
        }
        if (Configurator.isInboundQueuingOn()) {
            // The factory is registered with or without a Broker, so it is null only when init
            // failed.
            BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            if (btf != null) {
                try {
                    // the router wakes the trigger output dispatcher once it stored a document
                    LatchedSemaphore arrival = DispatcherManager.getDispatcherManager(codePath()).getMessageArrivalLatch(true);
                    PersistenceManager.setInboundListener(new MessageRouter(arrival, btf.getDefaultTransport()));
                } catch (Exception e) {
                    Server.logError(e);
                }
            }
        }
        _started = true;
    }

    /** Stops everything that {@link #init()} and {@link #start()} started. */
    public static synchronized void shutDown() {
        // TriggerManager, JoinManager and CommsFactory failures are each caught, so a failure in
        // one does not stop the later steps.
        try {
            TriggerManager.shutDown();
        } catch (Throwable t) {
            JournalLogger.logError(998, 98, t.toString());
        }
        try {
            JoinManager.shutDown();
        } catch (Throwable t) {
            JournalLogger.logError(998, 98, t.toString());
        }
        if (_runtime != null) {
            _runtime.shutdown();
        }
        try {
            CommsFactory.shutdown();
        } catch (Throwable t) {
            JournalLogger.logError(998, 98, t.toString());
        }
        if (_csqFactory != null) {
            _csqFactory.shtdown();
            // The queue factory is dropped so the next init makes a new one. The runtime
            // configuration and queue admin are kept.
            _csqFactory = null;
        }
        PersistenceManager.shutdown();
        _started = false;
        // Both flags are cleared, so the next start() runs init again.
        _initialized = false;
    }

    public static RuntimeConfiguration getRuntimeConfiguration() {
        if (_runtime == null) {
            synchronized (DispatchFacade.class) {
                if (_runtime == null) {
                    _runtime = new RuntimeConfiguration();
                }
            }
        }
        return _runtime;
    }

    /** The runtime configuration; an error when publish-subscribe has not been initialized. */
    public static RuntimeConfiguration getRuntimeConfigurationIfNotNull() {
        // Unlike getRuntimeConfiguration, this never creates one.
        if (_runtime == null) {
            throw new IllegalStateException("The messaging runtime configuration is not initialized");
        }
        return _runtime;
    }

    public static ClientSideQueueFactory getClientSideQueueFactory() {
        return _csqFactory;
    }

    public static ClientSideQueueAdmin getClientSideQueueAdmin() {
        return _csqAdmin;
    }

    /**
     * Delivers a document of the given type to one Broker client (destId).
     */
    public static void deliver(NSName type, IData data, String destId) throws CommException {
        // Fails with CommException when there is no Broker factory or no default transport. The
        // "del" command sends the document to the client destId only.
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        BrokerTransport bt = btf == null ? null : btf.getDefaultTransport();
        if (bt == null) {
            throw new CommException("No Broker transport to deliver " + type + " to " + destId);
        }
        DispatcherMessage msg = new DispatcherMessage();
        msg.setType(type.getFullName());
        msg.setData(data);
        msg.setHeader(BrokerTransport.COMMAND_HEADER, "del");
        msg.setHeader(BrokerTransport.DEST_ID_HEADER, destId);
        bt.publish(msg);
    }
}
