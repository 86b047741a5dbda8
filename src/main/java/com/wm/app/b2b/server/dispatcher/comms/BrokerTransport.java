package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerSubscription;
import COM.activesw.api.client.BrokerTimeoutException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.msg.Header;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TimeoutException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The <code>BrokerTransport</code> is the base of the Broker transports: it connects a Broker
 * client with the settings of its {@link BrokerTransportFactory}, publishes and delivers documents,
 * gets, acknowledges and subscribes to events through that client.
 */
public abstract class BrokerTransport extends BrokerBaseTransport {

    /** The header of an outbound document that tells how it is sent: pub, puw, del, dew or rep. */
    public static final String COMMAND_HEADER = "CMD";
    public static final String DEST_ID_HEADER = "destId";

    protected BrokerTransportFactory btf;
    protected IData _connectionProperties;
    protected int _type;
    protected BrokerClient _brokerClient;
    protected BrokerConnectionDescriptor _brokerConnectionDescriptor;
    protected BrokerTransportObserver _brokerTransportObserver;
    protected Locale _brokerCollationLocale = new Locale("", "");

    protected String clientId;
    protected String brokerHost;
    protected String brokerName;
    protected String clientGroup;
    protected String appName;
    protected String brokerUser;
    protected String brokerPassword;
    protected String passwd;
    protected String certfile;
    protected String certfileType;
    protected String truststore;
    protected String truststoreType;
    protected String dname;
    protected boolean sslAuth;
    protected boolean basicAuth;
    protected boolean isEncrypted;

    protected boolean _connectionShare;
    protected boolean _stateShare;
    protected boolean _automaticReconnect = true;
    protected String _sharedEventOrdering = "None";

    private volatile boolean _getEventsSuspended = false;

    protected BrokerTransport() {
    }

    // ------------------------------------------------------------------ connecting

    /**
     * Reads the Broker settings from the factory and the properties and connects the client.
     */
    protected void createBrokerClient(BrokerTransportFactory factory, IData props, int type) throws TransportException {
        btf = factory;
        _connectionProperties = props;
        _type = type;
        if (props != null) {
            IDataCursor cr = props.getCursor();
            if (cr.first("clientID")) {
                clientId = (String) cr.getValue();
            }
            if (cr.first("clientGroup")) {
                clientGroup = (String) cr.getValue();
            }
            cr.destroy();
        }
        brokerHost = factory.getBrokerHost();
        brokerName = factory.getBrokerName();
        if (clientGroup == null) {
            clientGroup = factory.getClientGroup();
        }
        appName = factory.getAppName();
        if (brokerHost == null || clientGroup == null) {
            Object[] args = { "Broker", "brokerHost" };
            throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.INCOMPLETE_TRANSPORT_PROPERTIES, "", args);
        }
        String auth = factory.getClientAuth();
        sslAuth = "ssl".equals(auth);
        basicAuth = "basic".equals(auth);
        certfile = factory.getCertfile();
        certfileType = factory.getCertfileType();
        truststore = factory.getTruststore();
        truststoreType = factory.getTruststoreType();
        dname = factory.getDname();
        isEncrypted = factory.isEncrypted();

        _brokerConnectionDescriptor = new BrokerConnectionDescriptor();
        _brokerConnectionDescriptor.setAutomaticReconnect(_automaticReconnect);
        _brokerConnectionDescriptor.setConnectionShare(_connectionShare);
        try {
            if (basicAuth) {
                brokerUser = factory.getBrokerUser() == null ? null : factory.getBrokerUser().trim();
                brokerPassword = factory.getBrokerPassword();
                _brokerConnectionDescriptor.setAuthInfo(brokerUser, brokerPassword);
            }
            if (sslAuth && isOpenSSLEnabled()) {
                // A missing or unknown store type is taken as PKCS12 for the certificate and JKS for
                // the truststore.
                passwd = factory.getPassword();
                _brokerConnectionDescriptor.setSSLCertificate(certfile, truststore,
                        "JKS".equals(certfileType) ? KeystoreType.JKS : KeystoreType.PKCS12,
                        "PKCS12".equals(truststoreType) ? TruststoreType.PKCS12 : TruststoreType.JKS, passwd);
            }
            _brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
            _brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName, _brokerConnectionDescriptor);
            try {
                _brokerCollationLocale = _brokerClient.getServerFilterCollationLocale();
            } catch (BrokerException e) {
                _brokerCollationLocale = new Locale("", "");
            }
        } catch (BrokerException ex) {
            if (isBrokerUnavailable(ex)) {
                throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString());
            }
            throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString());
        }
        checkISBrokerVersion(_brokerClient);
    }

    /** Connects (or reconnects) the Broker client. */
    protected BrokerClient createInstance(String host, String name, String id, String group, String app,
                                          BrokerConnectionDescriptor desc) throws BrokerException {
        return BrokerClient.newOrReconnect(host, name, id, group, app, desc);
    }

    /** Logs the Broker this transport is connected to. */
    protected void checkISBrokerVersion(BrokerClient client) {
        if (client != null) {
            JournalLogger.logDebug(998, 98, "Connected " + clientId + " to Broker " + client.getBrokerHost());
        }
    }

    /** True when SSL client certificates can be used (watt.server.brokerTransport.openSSL). */
    protected boolean isOpenSSLEnabled() {
        return Config.getBooleanProperty(true, "watt.server.brokerTransport.openSSL");
    }

    /** True when the error says the Broker cannot be reached. */
    public static boolean isBrokerUnavailable(BrokerException ex) {
        if (ex == null) {
            return false;
        }
        String msg = String.valueOf(ex.getMessage()).toLowerCase();
        return msg.contains("connect") || msg.contains("unavailable") || msg.contains("not running")
                || msg.contains("unknown host") || msg.contains("refused");
    }

    public void reconnect(TransportFactory factory, IData connectionProperties) throws TransportException {
        disconnect();
        createBrokerClient((BrokerTransportFactory) factory, connectionProperties, _type);
    }

    public void disconnect() throws TransportException {
        if (_brokerClient != null) {
            try {
                _brokerClient.disconnect();
            } catch (BrokerException e) {
                throw new TransportException(e);
            }
        }
    }

    public void destroy() throws TransportException {
        if (_brokerClient != null) {
            try {
                _brokerClient.destroy();
            } catch (BrokerException e) {
                throw new TransportException(e);
            } finally {
                _brokerClient = null;
            }
        }
    }

    public boolean isConnected() throws TransportException {
        return _brokerClient != null && _brokerClient.isConnected();
    }

    private BrokerClient client() throws TransportException {
        if (_brokerClient == null) {
            throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_TRANSPORT_FOR_ID, "", clientId);
        }
        return _brokerClient;
    }

    private TransportException wrap(BrokerException ex) {
        if (isBrokerUnavailable(ex)) {
            return new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString());
        }
        return new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString());
    }

    // ------------------------------------------------------------------ publishing

    /**
     * The command shared by all the messages (pub when a message has none), or null when they
     * differ.
     */
    public static String getMessageCommand(DispatcherMessage[] msgs) {
        String cmd = null;
        for (int i = 0; msgs != null && i < msgs.length; i++) {
            Header h = msgs[i].getHeader(COMMAND_HEADER);
            String c = h == null || h.getValue() == null ? "pub" : h.getValue();
            if (cmd == null) {
                cmd = c;
            } else if (!cmd.equals(c)) {
                return null;
            }
        }
        return cmd;
    }

    public boolean publish(DispatcherMessage msg) throws TransportException, InvalidDocumentException {
        return publish(new DispatcherMessage[] { msg });
    }

    /** Publishes the messages, or delivers those whose command is del or dew to their destination. */
    public boolean publish(DispatcherMessage[] msgs) throws TransportException, InvalidDocumentException {
        BrokerClient bc = client();
        try {
            for (int i = 0; i < msgs.length; i++) {
                stampPublisher(msgs[i]);
                BrokerEvent be = BrokerEventCoder.encode(msgs[i]);
                Header cmd = msgs[i].getHeader(COMMAND_HEADER);
                Header dest = msgs[i].getHeader(DEST_ID_HEADER);
                String c = cmd == null ? "pub" : cmd.getValue();
                if (("del".equals(c) || "dew".equals(c) || "rep".equals(c)) && dest != null) {
                    bc.deliver(dest.getValue(), be);
                } else {
                    bc.publish(be);
                }
            }
            return true;
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    /**
     * Puts this client's ID in the document's envelope as its publisher (pubId): the event body is
     * opaque to the Broker, and a reply or error is delivered to the publisher named there.
     */
    private void stampPublisher(DispatcherMessage msg) {
        if (!(msg.getData() instanceof IData)) {
            return;
        }
        IDataCursor c = ((IData) msg.getData()).getCursor();
        IData env = IDataUtil.getIData(c, "_env");
        if (env == null) {
            env = IDataFactory.create();
            IDataUtil.put(c, "_env", env);
        }
        c.destroy();
        IDataCursor ec = env.getCursor();
        IDataUtil.put(ec, "pubId", clientId);
        ec.destroy();
    }

    // ------------------------------------------------------------------ receiving

    public DispatcherMessage[] getEvents(int maxMsgs, long sequenceNo, int timeout) throws CommException {
        if (_getEventsSuspended) {
            try {
                Thread.sleep(timeout > 0 ? Math.min(timeout, 1000) : 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new DispatcherMessage[0];
        }
        BrokerClient bc = client();
        try {
            if (sequenceNo > 0) {
                bc.acknowledge(sequenceNo);
            }
            BrokerEvent[] events = bc.getEvents(maxMsgs, timeout < 0 ? -1 : timeout);
            if (events == null) {
                return new DispatcherMessage[0];
            }
            List<DispatcherMessage> out = new ArrayList<DispatcherMessage>(events.length);
            for (int i = 0; i < events.length; i++) {
                DispatcherMessage m = BrokerEventCoder.decode(events[i]);
                if (m != null) {
                    out.add(m);
                }
            }
            return out.toArray(new DispatcherMessage[out.size()]);
        } catch (BrokerTimeoutException e) {
            // a poll that found nothing: the readers take it as no documents
            throw new TimeoutException(e);
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public void interruptGetEvents() throws TransportException {
        try {
            client().cancelGetEvents();
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public void acknowledge(long[] sequenceNo) throws TransportException {
        BrokerClient bc = client();
        try {
            for (int i = 0; sequenceNo != null && i < sequenceNo.length; i++) {
                if (sequenceNo[i] > 0) {
                    bc.acknowledge(sequenceNo[i]);
                }
            }
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    /** The Broker redelivers what is not acknowledged, so nothing needs to be sent. */
    public void negativeAcknowledge(long[] sequenceNo) throws TransportException {
        client();
    }

    /**
     * Tells the Broker to have the next events ready for this client: as many as the caller
     * can take (count), at most watt.server.brokerTransport.prime; nothing when count is not
     * positive.
     */
    public void prime(int count) throws TransportException {
        if (count <= 0) {
            return;
        }
        try {
            client().prime(Math.min(count, Config.getPositiveIntProperty(Integer.MAX_VALUE, "watt.server.brokerTransport.prime")));
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public void setGet_events_suspended(boolean suspended) {
        _getEventsSuspended = suspended;
    }

    public boolean isGet_events_suspended() {
        return _getEventsSuspended;
    }

    // ------------------------------------------------------------------ subscriptions

    private String brokerTypeName(NSName name) throws InvalidDocumentException {
        return BrokerEventCoder.getEventDescription(name).getBrokerEventTypeName().toString();
    }

    public void createSubscription(NSName name, Filter filter) throws TransportException, InvalidDocumentException {
        try {
            client().newSubscription(brokerTypeName(name), filter == null ? null : filter.getSource());
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public void cancelSubscription(NSName name, Filter filter) throws TransportException, InvalidDocumentException {
        try {
            client().cancelSubscription(brokerTypeName(name), filter == null ? null : filter.getSource());
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public void cancelAllSubscriptions() throws TransportException {
        BrokerClient bc = client();
        try {
            BrokerSubscription[] subs = bc.getSubscriptions();
            for (int i = 0; subs != null && i < subs.length; i++) {
                bc.cancelSubscription(subs[i].event_type_name, subs[i].filter);
            }
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public String[] getSubscriptionsEventType() throws TransportException {
        return getSubscriptions();
    }

    /** The event type names this client subscribes to. */
    public String[] getSubscriptions() throws TransportException {
        try {
            BrokerSubscription[] subs = client().getSubscriptions();
            if (subs == null) {
                return new String[0];
            }
            String[] names = new String[subs.length];
            for (int i = 0; i < subs.length; i++) {
                names[i] = subs[i].event_type_name;
            }
            return names;
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    /** The event type names this client may publish: those of its client group. */
    public String[] getCanPublishNames() throws TransportException {
        try {
            return client().getCanPublishNames();
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    // ------------------------------------------------------------------ state

    public int getQueueLength() throws TransportException {
        client();
        return 0;
    }

    public long getLastPublishSequenceNumber() throws TransportException {
        try {
            return client().getLastPublishSequenceNumber();
        } catch (BrokerException e) {
            throw wrap(e);
        }
    }

    public String getClientID() {
        return clientId;
    }

    public BrokerClient getBrokerClient() {
        return _brokerClient;
    }

    public Locale getBrokerCollationLocale() {
        return _brokerCollationLocale;
    }

    /** Exactly-once processing needs the redelivery counts, which a connected client has. */
    public boolean isExactlyOnceSupported() {
        return _brokerClient != null;
    }

    public boolean isConnectionSharingEnabled() {
        return _connectionShare;
    }

    public boolean isStateSharingEnabled() {
        return _stateShare;
    }

    public boolean getAutomaticReconnect() {
        return _automaticReconnect;
    }

    public String getSharedEventOrdering() {
        return _sharedEventOrdering;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    /** 0 without encryption, 1 (strong) with it. */
    public int getSSLEncryptionLevel() {
        return isEncrypted ? 1 : 0;
    }
}
