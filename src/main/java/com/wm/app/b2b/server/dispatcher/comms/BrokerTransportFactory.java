/*
 * Builds and keeps the broker connections the dispatcher uses, starting from an endpoint property
 * set whose DEFAULT_ENDPOINT entry supplies the host, client group, credentials and SSL settings.
 * The constructor parses that entry into fields. Passwords given there are saved to the outbound
 * password store, and absent ones are reloaded from it. createTransport then makes one transport
 * per client id, records it in the inherited registry, registers controlled ones with the shared
 * control strategy, and uses the id suffix to remember the admin, default, request/reply and sync
 * clients. When the class-level multi-client counts exceed one, extra publisher and reply-consumer
 * transports are created and handed out round robin, and start brings every remembered client
 * online before starting the broker sensor.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Construct a <code>BrokerTransport</code>.  A <code>BrokerTransport</code>
 * is an implementation of a CCI, or common connection interface, to a
 * webMethods Broker event transport connection.  The user of this connection
 * does not know how the Broker events are being transported.
 * <p>
 *
 */
public class BrokerTransportFactory extends TransportFactory {


    /** The connection is a broker client connection. */
    public static final int TRANSPORT_BROKER_CLIENT = 0;

    /** The connection is a local transport */
    public static final int TRANSPORT_LOCAL = 1;
    /** The connection is a null transport */
    public static final int TRANSPORT_NONE = 2;

    /** The connection is an admin client connection. */
    public static final int TRANSPORT_BROKER_ADMIN = 3;
    /** The connection is a priority broker client connection. */
    public static final int TRANSPORT_BROKER_CLIENT_PRIORITY_MESG = 4;

    /** The document ordering key */
    public final static String DOCUMENT_ORDERING_KEY = "DOC_ORDER";

    /*
     * Factory Type constant
     */
    public final static String FACTORY_TYPE = "BROKERTRANSPORTFACTORY";

    /* Minimum broker version required for all dispatcher features */
    public final static int MIN_BROKER_VERSION = 6;


    /*
     * The share limit for client connections.
     */
    public static final String WATT_KEY_CONNECTION_SHARE_LIMIT = "watt.server.dispatcher.comms.connectionShareLimit";
    public static final int DEFAULT_CONNECTION_SHARE_LIMIT = 5;
    /**
     * Replaced once at class load by the static initializer from the config key above, falling
     * back to 5 when the key is missing or not an integer.
     */
    public static int CONNECTION_SHARE_LIMIT = DEFAULT_CONNECTION_SHARE_LIMIT;

    /*
     * The multi client producer for default client.
     */
    public static final String WATT_KEY_DEFAULT_PRODUCER_MULTICLIENT = "watt.server.broker.producer.multiclient";
    public static final int DEFAULT_PRODUCER_MULTICLIENT = 1;
    /**
     * Number of publisher clients made alongside the default client; only a value above 1 turns on
     * the round-robin publisher array. Read at class load like the share limit.
     */
    public static int _producerMultiClient = DEFAULT_PRODUCER_MULTICLIENT;
    /*
     * The multi client reply consumer for request/reply client.
     */
    public static final String WATT_KEY_DEFAULT_REPLYCONSUMER_MULTICLIENT = "watt.server.broker.replyConsumer.multiclient";
    public static final int DEFAULT_REPLYCONSUMER_MULTICLIENT = 1;
    /**
     * Number of reply consumers for the request/reply client, including that client itself; only a
     * value above 1 enables the round-robin array.
     */
    public static int _replyMultiClient = DEFAULT_REPLYCONSUMER_MULTICLIENT;
    // Broker version 6.1
    public static final int BROKER_VERSION_61 = 5;

    /**
     * Connection settings copied from the DEFAULT_ENDPOINT entry by parse; each one stays null
     * when its key is absent.
     */
    String brokerHost               = null;
    String brokerName               = null;
    String clientGroup              = null;
    String appName                  = null;
    String lifecycle                = null;
    String storage                  = null;
    String certfile                 = null;
    String certfileType             = null;
    String truststore               = null;
    String truststoreType           = null;
    String passwd                   = null;
    String dname                    = null;
    String clientAuth               = null;

    String brokerUser               = null;
    /**
     * Cached broker password; when it is null, getBrokerPassword reloads it from the password
     * store on the next call.
     */
    String brokerPassword           = null;

    /**
     * True only when the isEncrypted value trims to exactly "true", so " true " counts but "TRUE"
     * does not.
     */
    boolean isEncrypted = false;

    /**
     * The DEFAULT_ENDPOINT entry itself, handed back by getDefaultProperties and passed to
     * Configurator when passwords were supplied.
     */
    IData  _defaultProps     = null; // IData (Properties)
    /**
     * CANPUBSUB entry of the default endpoint; its values are broker event type names, used both
     * to widen the client group's permissions and to reset sync state in start.
     */
    IData  _defaultCanPubSub = null; // IData (Properties)
    IData  _endPoints        = null; // IData (Endpoints)

    /**
     * Clients remembered by createTransport from substrings of their ids; a later transport with a
     * matching id replaces the earlier one.
     */
    BrokerTransport _admin         = null;
    ControlledBrokerTransport _default       = null;
    ControlledBrokerTransport _requestReply  = null;
    ControlledBrokerTransport _syncClient    = null;
    protected BrokerTransportFactoryStrategy _brokerTptFactoryStrategy;

    private BrokerSensor _brokerSensor;

    /**
     * Server client prefix plus an underscore, placed in front of every id made by
     * resolveTriggerName.
     */
    private String _clientPrefix = Configurator.getClientPrefix() + "_";

    // Round robin multi client publishers
    private ControlledBrokerTransport[] _multiPub = null;
    /**
     * Index of the publisher handed out last; getNextDefaultTransport advances it before reading,
     * so the first call returns element 1, not element 0.
     */
    private int _nextClient = 0;

    // Round robin multi client reply consumers
    private ControlledBrokerTransport[] _multiReqRep = null;
    /**
     * Same round-robin index for the reply consumers, also advanced before each read.
     */
    private int _nextReqRepClient = 0;

    /**
     * Construct a <code>BrokerTransportFactory</code> connection according to the given properties.
     *
     * @param props  A list of broker server specific properties.
     * @exception TransportException the properties are missing.
     */
    public BrokerTransportFactory(IData props) throws TransportException {
        // A null property set is rejected before the sensor or the strategy singleton are touched.
        if (props == null)
            throw new TransportException (DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_CONNECTION_PROPERTIES, "", "BrokerTransportFactory" );

        _brokerSensor = new BrokerSensor(ServerController.getInstance ());
        _brokerTptFactoryStrategy = BrokerTransportFactoryStrategy.getInstance();
        _endPoints = props;

        boolean needToRefresh = false;
        // Every top-level key is scanned, but only DEFAULT_ENDPOINT is parsed; if that key occurs
        // more than once, each match is parsed in turn, so the last one sets the fields and the
        // refresh flag.
        if (props != null) {
            IDataCursor propsCr = props.getCursor();
            while (propsCr.next()) {
                if ("DEFAULT_ENDPOINT".equals(propsCr.getKey())) {
                    _defaultProps = (IData) propsCr.getValue();
                    needToRefresh = parse(_defaultProps);
                }
            } // loop IData
        }
        // parse returns true only when the props carried a broker password or SSL password, which
        // it has just stored; the broker settings are then rewritten, and a write failure is only
        // logged as a warning.
        if (needToRefresh) {
            try {
                Configurator.updateBrokerSettings(_defaultProps);
            } catch (IOException ioe) {
                JournalLogger.logWarning(14, 99);
            }
        }
    } // constructor


    public BrokerSensor getBrokerSensor () {
        return _brokerSensor;
    }


    /**
     * Is the ReplyMultiTransport in place?
     */
    public boolean isReplyMultiTransport() {
        // Values of 1 or less, including 0 and negatives, mean a single request/reply client.
        return (_replyMultiClient > 1);
    }
    /**
     * Is the ProducerMultiTransport in place?
     */
    public boolean isProducerMultiTransport() {
        return (_producerMultiClient > 1);
    }
    /**
     * Returns the multi-client reply consumer array
     */
    public BrokerTransport[] getMultiReqRep() {
        // Null unless a request/reply client was created with a count above 1; element 0 is the
        // request/reply transport itself.
        return _multiReqRep;
    }

    public BaseTransport createTransport(String id, int transportType) throws TransportException {
        // Starts from empty properties; the private overload fills clientID from id.
        IData props = IDataFactory.create();
        return createTransport(id, transportType, props);
    }

    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.dispatcher.comms.TransportFactory#createTransport(java.lang.String,com.wm.data.IData)
     */
    @Override
    public BaseTransport createTransport(String id, IData props) throws TransportException {
        // An optional clientType string selects the transport kind: "3" gives an admin transport,
        // a missing entry gives a plain broker client, and non-numeric text such as "x" raises
        // UNKNOWN_TRANSPORT_TYPE.
        IDataCursor props_c = props.getCursor();
        int type = BrokerTransportFactory.TRANSPORT_BROKER_CLIENT;
        if (props_c.first("clientType")) {
            try {
                String cType = (String) props_c.getValue();
                type = Integer.parseInt(cType);
            } catch (NumberFormatException nfe) {
                //bad transport type specified
                throw new TransportException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNKNOWN_TRANSPORT_TYPE, "", "BrokerTransportFactory" );
            }
        }
        props_c.destroy();
        return createTransport(id, type, props);
    }

    public BaseTransport createTransport(String id, int transportType, IData props) throws TransportException {
        // Public calls always enter as not recursed, so default and request/reply clients get
        // their multi-client siblings.
        return createTransport(id, transportType, props, false);
    }


    //add a private createTransport to handle recursion
    private BaseTransport createTransport(String id, int transportType, IData props, boolean recursed) throws TransportException {
        // props is changed in place: a clientID entry equal to id is added unless one is already
        // present.
        IDataCursor propsCr = props.getCursor();
        if (!propsCr.first("clientID")) {
            IDataUtil.put(propsCr, "clientID", id);
        }
        propsCr.destroy();

        BrokerTransport bt = null;
        if (id == null)
            throw new TransportException (DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_CONNECTION_PROPERTIES, "", "BrokerTransportFactory" );
        try {
            // TRANSPORT_NONE leaves bt null, so nothing is registered and null is returned.
            // TRANSPORT_LOCAL and any unlisted number fall to the default branch and build a
            // ControlledBrokerTransport carrying that type.
            switch (transportType) {
            case TRANSPORT_BROKER_CLIENT:
                bt = new ControlledBrokerTransport (this, props, transportType, id);
                break;
            case TRANSPORT_NONE:
                break;
            case TRANSPORT_BROKER_ADMIN:
                bt = new BrokerAdminTransport (this, props, id);
                break;
            case TRANSPORT_BROKER_CLIENT_PRIORITY_MESG:
                bt = new PriorityBrokerTransport (this, props, id);
                break;
            default:
                bt = new ControlledBrokerTransport (this, props, transportType, id);
            }


            if (bt != null) {
                // The transport is stored under id in the inherited registry. A strategy
                // registration failure is wrapped and caught below, so it is logged and recorded
                // as lastError, while the transport stays registered and is still returned.
                _transportRegistry.put(id, bt);
                 if (bt instanceof ControlledBrokerTransport) {
                    ((ControlledBrokerTransport) bt).setIdentity(id);
                    try {
                        _brokerTptFactoryStrategy.register(((ControlledBrokerTransport) bt));
                    } catch (Exception e) {
                        throw new TransportException(e);
                    }
                }
            }
            // The role is chosen by substring tests in this order, so an id containing both
            // "_AdminClient" and "_DefaultClient" is treated as the admin client.
            if (id.indexOf("_AdminClient") >= 0) {
                _admin = bt;
                // Widens the client group's can-publish and can-subscribe lists with the CANPUBSUB
                // events through the new admin client.
                addCanPubSubDocuments(_admin, _defaultCanPubSub);
            } else if (id.indexOf("_DefaultClient") >= 0) {
                // Recursive calls skip this block, so the publisher siblings, whose ids still
                // contain "_DefaultClient", do not fan out again or replace _default.
                if (recursed == false) {
                    _default = (ControlledBrokerTransport)bt;
                    if (BrokerTransportFactory._producerMultiClient > 1) {
                        //clone the Dataset for clone. The clone will override the Client ID
                        IData multiprop = IDataFactory.create();
                        IDataUtil.copy(props, multiprop);
                        IDataCursor dc = multiprop.getCursor();
                        //create a new arrays
                        String id2 = id + "_MultiPub";
                        // Example: with a count of 3 and the id "IS_DefaultClient", transports
                        // IS_DefaultClient_MultiPub0 to IS_DefaultClient_MultiPub2 are registered,
                        // and all of them share the clientID IS_DefaultClient_MultiPub. _default
                        // itself is not placed in the array.
                        _multiPub = new ControlledBrokerTransport[BrokerTransportFactory._producerMultiClient];
                        for(int i = 0; i < BrokerTransportFactory._producerMultiClient; i++) {
                            if (dc.first("clientID")) {
                                dc.setValue(id2);
                            } else {
                                dc.insertAfter("clientID", id2);
                            }
                            _multiPub[i] = (ControlledBrokerTransport)createTransport(id2+i, transportType, multiprop, true);
                        }
                        dc.destroy();
                    }
                }


            } else if (id.indexOf("_RequestReplyClient") >= 0) {
                if (recursed == false) {
                    _requestReply = (ControlledBrokerTransport)bt;
                    if (BrokerTransportFactory._replyMultiClient > 1) {
                        // Unlike the publisher branch, the caller's props are reused directly, and
                        // clientID is reset to the base id, so every reply consumer shares one
                        // clientID.
                        IDataCursor dc = props.getCursor();
                        //create a new arrays
                        _multiReqRep = new ControlledBrokerTransport[BrokerTransportFactory._replyMultiClient];
                        _multiReqRep[0] = (ControlledBrokerTransport)bt; // first one is default
                        // Example: with a count of 3 and the id "IS_RequestReplyClient", elements
                        // 1 and 2 are registered as IS_RequestReplyClient1 and
                        // IS_RequestReplyClient2.
                        for(int i = 1; i < BrokerTransportFactory._replyMultiClient; i++) {
                            if (dc.first("clientID")) {
                                dc.setValue(id);
                            } else {
                                dc.insertAfter("clientID", id);
                            }
                            _multiReqRep[i] = (ControlledBrokerTransport)createTransport(id+i, transportType, props, true);
                        }
                        dc.destroy();
                    }
                }
            } else if (id.indexOf("_SyncClient") >= 0) {
                _syncClient = (ControlledBrokerTransport)bt;
            }

            // lastError reflects only the most recent call. On failure, the error is logged, its
            // message is kept, and whatever bt was built before the failure, possibly null, is
            // still returned.
            lastError = null;
        } catch (TransportException te) {
            Object[] args = {id, te.toString()};
            JournalLogger.logError( 3, 99, args);
            lastError = te.getLocalizedMessage();
        }

        return bt;
    } // createTransport(String id, int transportType, IData props, boolean recursed)

    private String lastError = null;

    //Static variable initialization to read share connection count and multi-client counts from config.
    //If a value is not found or invalid the default is used
    static {
        // Read once at class load: a missing key yields the default string, and any parse failure,
        // such as "abc", resets to the default. Values like 0 or -2 are kept as is; for the
        // multi-client counts they leave the single-client path in place, because only values
        // above 1 enable fan-out.
        try {
            String limit = Config.getProperty(
                String.valueOf(DEFAULT_CONNECTION_SHARE_LIMIT),
                WATT_KEY_CONNECTION_SHARE_LIMIT);

            CONNECTION_SHARE_LIMIT = Integer.parseInt(limit);
        } catch (Throwable t) {
            CONNECTION_SHARE_LIMIT = DEFAULT_CONNECTION_SHARE_LIMIT;
        }

        try {
            String producerMC = Config.getProperty(
                String.valueOf(DEFAULT_PRODUCER_MULTICLIENT),
                BrokerTransportFactory.WATT_KEY_DEFAULT_PRODUCER_MULTICLIENT);

            _producerMultiClient = Integer.parseInt(producerMC);
        } catch (Throwable t) {
            BrokerTransportFactory._producerMultiClient = BrokerTransportFactory.DEFAULT_PRODUCER_MULTICLIENT;
        }

        try {
            String replyMC = Config.getProperty(
                String.valueOf(DEFAULT_REPLYCONSUMER_MULTICLIENT),
                BrokerTransportFactory.WATT_KEY_DEFAULT_REPLYCONSUMER_MULTICLIENT);

            _replyMultiClient = Integer.parseInt(replyMC);
        } catch (Throwable t) {
            BrokerTransportFactory._replyMultiClient = BrokerTransportFactory.DEFAULT_REPLYCONSUMER_MULTICLIENT;
        }
    }

    public String getLastError() {
        return lastError;
    }

    /*
     * The ControlledBrokerTransports must be invoked online.
     */
    @Override
    public void start () throws TransportException {
        // Before any client goes online, the sync state is reset for each CANPUBSUB event that
        // maps to a namespace name; events with no mapping or no sync state are skipped.
        if (_defaultCanPubSub != null) {
            SyncStateManager syncManager = SyncStateManager.current();
            IDataCursor pubsubCr = _defaultCanPubSub.getCursor();
            while (pubsubCr.next()) {
                NSName nsName = BrokerEventCoder.getNameForBrokerEvent ((String) pubsubCr.getValue());
                if (nsName != null) {
                    SyncState syncState = syncManager.getSyncState(nsName);
                    if (syncState != null) {
                        syncState.reset();
                    }
                }
            }
        }

        // If we have a multi-client setup, start them all, then the default client.
        try {
            // Publishers start before the default client; a failing publisher does not stop the
            // others, and a failure of the default client is swallowed.
            if (isProducerMultiTransport() && _multiPub != null) {
                for (int i = 0; i < _multiPub.length; i++) {
                    if (_multiPub[i] != null) {
                        try {
                            _multiPub[i].changeState();
                        } catch (TransportException ignore) {
                            // Don't stop starting the other brokers.
                        }
                    }
                }
            }
            if (_default != null)
                _default.changeState();
        } catch (TransportException ignore) {
            // Don't do anything if this fails, we have our own mechanisms.
        }
        // If we have a multi-client setup, start them all
        try {
            // Element 0 of the reply array is _requestReply, so in multi-client mode it is started
            // inside the loop, and the else branch covers the single-client case.
            if (isReplyMultiTransport() && _multiReqRep != null) {
                for (int i = 0; i < _replyMultiClient; i++) {
                    if (_multiReqRep[i] != null) {
                        try {
                            _multiReqRep[i].changeState();
                        } catch (TransportException ignore) {
                            // Don't stop starting the other brokers.
                        }
                    }
                }

            } else if ( _requestReply != null) {
                _requestReply.changeState();
            }
        } catch (TransportException ignore) {
            // Don't do anything if this fails, we have our own mechanisms.
        }
        try {
            // The sync client starts last; because every changeState failure is swallowed, the
            // sensor below starts even when clients failed to come online.
            if (_syncClient != null)
                _syncClient.changeState();
        } catch (TransportException ignore) {
            // Don't do anything if this fails, we have our own mechanisms.
        }

        _brokerSensor.start ();
    }

    public void createSubscription(String brokerClientId, String docType, Filter filter) throws TransportException, InvalidDocumentException {
        BrokerBaseTransport transportImpl = null;
        {

            // Looks the transport up in the registry by id; a missing id raises
            // NO_TRANSPORT_FOR_ID, and a transport of another class fails the cast.
            transportImpl = (BrokerBaseTransport) getTransport (brokerClientId);
            if (transportImpl == null) {
                throw new TransportException (DispatchExceptionBundle.class, DispatchExceptionBundle.NO_TRANSPORT_FOR_ID, "", brokerClientId);
            }
        }

        // The document type string is turned into a namespace name before the transport builds the
        // subscription.
        transportImpl.createSubscription (NSName.create (docType), filter);
    }

    /**
     * Register a BrokerTransportObserver with the subject
     * @param o - to register
     */
    public void registerObserver(BrokerTransportObserver o) {
        if (_brokerSensor != null)
            _brokerSensor.registerObserver (o);
    }

    /**
     * UnRegister a BrokerTransportObserver with the subject
     * @param o - to unregister
     */
    public void unRegisterObserver(BrokerTransportObserver o) {
        if (_brokerSensor != null)
            _brokerSensor.unRegisterObserver (o);
    }

    /**
     * Resolve and return trigger name from document name
     * @param triggerName - the trigger name
     * @return - the unique registry based trigger name
     */
    public String resolveTriggerName(NSName triggerName) {

        // Colons anywhere in the result become underscores: with the prefix "IS" and the trigger
        // "a.b:t", the id is "IS_a.b_t".
        String triggerID = ( _clientPrefix +
                             triggerName.getFullName()
                           ).replace ( ':', '_' );


        return triggerID;
    }

    /**
     * Returns the properties for this default broker.
     */
    public IData getDefaultProperties ( ){
        return _defaultProps;
    }

    /**
     * Returns the admin transport for this Adapter.
     */
    public BrokerTransport getAdminTransport ( ) {
        return _admin;
    }

    /**
     * Returns the default transport for this Adapter.
     */
    public BrokerTransport getDefaultTransport ( ) {
        return _default;
    }

    /**
     * Returns the synchTransport for this Adapter.
     */
    public BrokerTransport getSyncTransport() {
        return _syncClient;
    }

    /**
     * Returns the multi client publisher transport for this Adapter.
     */
    public BrokerTransport getNextDefaultTransport ( ) {
        // Without a publisher array this returns _default. With one, it returns only array members
        // and never _default: with length 3, successive calls give elements 1, 2, 0, 1.
        BrokerTransport bt = _default;

        if (_multiPub != null) {
            _nextClient = ((_nextClient + 1) % _multiPub.length);
            bt = _multiPub[_nextClient];
        }
        return bt;
    }

    /**
     * Returns the transport used for request/reply for this adapter.
     */
    public BrokerTransport getRequestReplyTransport() {
        return _requestReply;
    }
    /**
     * Returns the round robin multi client Reply Consumer for this Adapter.
     */
    public BrokerTransport getNextRequestReplyTransport() {
        // Same rotation over the reply array; because element 0 is _requestReply, that client
        // takes its turn too.
        BrokerTransport bt = _requestReply;

        if (_multiReqRep != null) {
            _nextReqRepClient = ((_nextReqRepClient + 1) % _multiReqRep.length);
            bt = _multiReqRep[_nextReqRepClient];
        }
        return bt;
    }

    /**
     * Copies each known key into its field, leaving a field unchanged when its key is absent. For
     * each password, a present value is stored and flags a refresh, while an absent one is loaded
     * from the store and may be null. CANPUBSUB must be an IData.
     */
    private boolean parse(IData props) {
        boolean returnBool = false;
        IDataCursor cr = props.getCursor();

        // get the attributes
        if (cr.first("brokerHost")) {
            brokerHost = (String)cr.getValue();
        }

        if (cr.first("brokerName")) {
            brokerName = (String)cr.getValue();
        }

        if (cr.first("clientGroupName")) {
            clientGroup = (String)cr.getValue();
        }

        if (cr.first("clientGroupLifeCycle")) {
            lifecycle = (String)cr.getValue();
        }

        if (cr.first("clientGroupStorage")) {
            storage = (String)cr.getValue();
        }

        if (cr.first("applicationName")) {
            appName = (String)cr.getValue();
        }

        if (cr.first("clientAuth")) {
            clientAuth = (String)cr.getValue();
        }

        if (cr.first("brokerUser")) {
            brokerUser = (String)cr.getValue();
        }

        if (cr.first("brokerPassword")) {
            brokerPassword = (String)cr.getValue();
            savePassword(brokerPassword, "brokerPassword");
            returnBool = true;
        } else {
            brokerPassword = retrievePassword("brokerPassword");
        }

        if (cr.first("certfile")) {
            certfile = (String)cr.getValue();
        }

        if (cr.first("certfileType")) {
            certfileType = (String)cr.getValue();
        }

        if (cr.first("truststore")) {
            truststore = (String)cr.getValue();
        }

        if (cr.first("truststoreType")) {
            truststoreType = (String)cr.getValue();
        }

        if (cr.first("dname")) {
            dname = (String)cr.getValue();
        }

        if (cr.first("password")) {
            passwd = (String)cr.getValue();
            savePassword(passwd, "password");
            returnBool = true;
        } else {
            passwd = retrievePassword("password");
        }

        if (cr.first("isEncrypted")) {
            isEncrypted = ((String)cr.getValue()).trim().equals("true");
        }

        if (cr.first("CANPUBSUB")) {
            _defaultCanPubSub = (IData)cr.getValue();
        }
        cr.destroy();
        return returnBool;
    }

    /**
     * The handle comes from Configurator. A missing entry returns null with a debug log, and any
     * exception from the store is logged as an error and also returns null, so callers never see
     * it.
     */
    public static String retrievePassword(String whichPassword) {
        String handle = Configurator.constructPasswordHandle(whichPassword);
        String returnPass = null;
        try {
            WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
            if (secPw == null) {
                // non fatal error
                JournalLogger.logDebugPlus( 1, 11, 99, handle );
            } else {
                returnPass = secPw.toString();
            }
        }catch (Exception e) {
            // non fatal error
            Object[] args = {"BrokerTransportFactory", handle, e.getMessage() };
            JournalLogger.logError( 12, 99, args );
        }
        return returnPass;
    }

    private void savePassword(String inPass, String whichPassword) {
        String handle = Configurator.constructPasswordHandle(whichPassword);
        try {
            // A null password is stored as the empty string. Store failures are logged only, so
            // parse still reports that a refresh is needed.
            String pw = (inPass==null)?"":inPass;
            WmSecureString secPw = new WmSecureString(pw);
            OutboundPasswordManager.storePassword(handle, secPw);
        }catch (Exception e) {
            // non fatal error
            Object[] args = {"BrokerTransportFactory", handle, e.getMessage() };
            JournalLogger.logError( 13, 99, args );
        }
    }

    @Override
    public void removeTransport(String id) {
        // Controlled transports are unregistered from the strategy first, and a ControlException
        // there is ignored so that removal from the registry still happens.
        BaseTransport tpt = getTransport(id);
        if (tpt != null && tpt instanceof ControlledBrokerTransport) {
            try {
                _brokerTptFactoryStrategy.unregister((ControlledBrokerTransport)tpt);
            } catch (ControlException ce) {
                //Consume this exception
            }
        }
        super.removeTransport(id);
    }

    /**
     * Add the supplied events to the canPublish and canSubscribe sets that comprise the can*'s
     * for this client group.
     */
    @SuppressWarnings("unchecked")
    private void addCanPubSubDocuments (BrokerTransport adminTransport, IData canPubSubList) {
        // Merges rather than replaces: existing names {A,B} plus CANPUBSUB {B,C} give {A,B,C} in
        // set order. Any exception, including a non-admin client or a null admin transport, ends
        // the update silently, so a failure after the subscribe list is written leaves the publish
        // list unchanged.
        if (canPubSubList != null) {
            try {
                BrokerAdminClient admin = (BrokerAdminClient)adminTransport.getBrokerClient();
                IDataCursor pubsubCr = canPubSubList.getCursor();
                ArrayList list = new ArrayList ();
                while (pubsubCr.next()) {
                    list.add(pubsubCr.getValue());
                }

                String[] subscribeEvents = admin.getClientGroupCanSubscribeList (clientGroup);
                HashSet subscribeSet = new HashSet ();
                if (subscribeEvents != null)
                    for (int i = 0; i < subscribeEvents.length; i++) {
                        subscribeSet.add(subscribeEvents[i]);
                    }
                subscribeSet.addAll(list);
                String[] canSub = (String[])subscribeSet.toArray(new String[0]);

                admin.setClientGroupCanSubscribeList (clientGroup, canSub);

                subscribeEvents = null;
                subscribeEvents = admin.getClientGroupCanPublishList (clientGroup);
                HashSet publishSet = new HashSet ();
                if (subscribeEvents != null)
                for ( int i = 0; i < subscribeEvents.length; i++) {
                    publishSet.add(subscribeEvents[i]);
                }
                publishSet.addAll(list);
                String[] canPub = (String[])publishSet.toArray(new String[0]);

                admin.setClientGroupCanPublishList (clientGroup, canPub);
            } catch (Exception AdminException) {
            }
        }
    } // addCanPubSubDocuments (BrokerTransport adminTransport, IData canPubSubList)

    @Override
    public void shutdown() throws TransportException {
        // The sensor is stopped only after the inherited shutdown returns; if that throws, the
        // sensor keeps running.
        super.shutdown();
        _brokerSensor.stop ();
    }

    public boolean isConnected () {
        // Reports the sensor's view of the broker connection, not the state of any single
        // transport.
        return _brokerSensor.isConnected ();
    }

    public String getClientGroup() {
        return clientGroup;
    }
    public String getBrokerHost() {
        return brokerHost;
    }
    public String getBrokerName() {
        return brokerName;
    }
    public String getLifecycle() {
        return lifecycle;
    }
    public String getStorage() {
        return storage;
    }
    public String getAppName() {
        return appName;
    }
    public boolean useSSL() {
        // True only when clientAuth equals "true" ignoring case; null or any other text gives
        // false.
        return Boolean.parseBoolean(getClientAuth());
    }
    public String getClientAuth() {
        return clientAuth;
    }
    public String getBrokerUser() {
        return brokerUser;
    }
    public String getBrokerPassword() {
        return getBrokerPassword(false);
    }
    /**
     * Passing true reads the store without updating the cache. Otherwise the cached value is used,
     * and while the store has no entry, each call retries the lookup.
     */
    public String getBrokerPassword(boolean alwaysFromDisk) {
        if (alwaysFromDisk) {
            return retrievePassword("brokerPassword");
        } else if (brokerPassword == null) {
            brokerPassword = retrievePassword("brokerPassword");
        }
        return brokerPassword;
    }
    public String getCertfile() {
        return certfile;
    }
    public String getCertfileType() {
        return certfileType;
    }
    public String getTruststore() {
        return truststore;
    }
    public String getTruststoreType() {
        return truststoreType;
    }
    public String getDname() {
        return dname;
    }
    public String getPassword() {
        return getPassword(false);
    }
    /**
     * Same caching rules as getBrokerPassword, applied to the SSL password.
     */
    public String getPassword(boolean alwaysFromDisk) {
        if (alwaysFromDisk) {
            return retrievePassword("password");
        } else if (passwd == null) {
            passwd = retrievePassword("password");
        }
        return passwd;
    }

    public boolean isEncrypted () {
        return isEncrypted;
    }
} // BrokerTransportFactory
