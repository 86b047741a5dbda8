package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerClientInfo;

import com.webmethods.jms.WmQueue;
import com.webmethods.jms.WmTopic;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.jms.producer.ClientSideQueue;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.jms.producer.PooledSessionContext;
import com.wm.app.b2b.server.jms.producer.SessionContextPool;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.UUID;
import com.wm.util.security.WmSecureString;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 * The <code>ConnectionAlias</code> class is the base of the JMS connection aliases. It holds the
 * settings common to every provider (client ID, credentials, transaction type, client side queue,
 * producer retries and session pooling), owns the {@link ConnectionHandle} of a running alias and
 * leaves the lookup of connection factories and destinations to its subclasses.
 */
public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias>, ExceptionListener {

    /** Why a trigger could not be started on this alias. */
    public enum FailedStateCode { TRIGGER_FAILED_WHILE_REGISTERING, TRIGGER_FAILED_WHILE_STARTING }

    /** Observer notification: the connection was started. */
    public static final int CONNECTION_STARTED = 0;
    /** Observer notification: the connection was stopped. */
    public static final int CONNECTION_STOPPED = 1;
    /** Observer notification: the alias is destroyed. */
    public static final int CONNECTION_DESTROYED = 2;
    /** Observer notification: the provider settings of the alias changed. */
    public static final int SETTINGS_CHANGED = 3;

    protected static final boolean CREATE_NIRVANA_ADMIN_OBJS = Config.getBooleanProperty(false,
            "watt.server.jms.nirvana.automaticallyCreateAdminObjects");

    private static final long STARTUP_WAIT = Config.getPositiveIntProperty(30000,
            "watt.server.jms.connection.startupWait");

    protected String _name;
    protected String _description;
    protected String _clientID;
    protected String _jmsUser;
    protected String _jmsPass;
    protected int _transactionType;
    protected String _classLoaderName = "INTEGRATION_SERVER";
    protected boolean _enabled;
    protected boolean _systemGenerated;
    protected boolean _manageDestinations;
    protected boolean _useCSQ;
    protected int _csqSize = -1;
    protected boolean _csqDrainInOrder = true;
    protected boolean _allowNewConnectionPerTrigger;
    protected boolean _allowReplyToConsumer;
    protected boolean _tempQueueCreateAllowed = true;
    protected boolean _enableRequestReply;
    protected long _producerMaxRetryAttempts;
    protected long _producerRetryInterval = 1000;
    protected boolean _producerSessionPooling;
    protected int _producerSessionPoolMin = 1;
    protected int _producerSessionPoolMax = 30;

    // cluster policy state, filled in by the subclasses when the factory is looked up
    protected boolean _isUsingClusterPolicy;
    protected boolean _isXAMultiSend;
    protected boolean _isBEMultiSend;
    protected boolean _isClusterPolicyOverride;
    protected int _clusterPolicy;

    protected ConnectionHandle _connectionHandle;
    protected Throwable _lastError;
    protected int _failedAttempts;

    private String _providerName;
    private String _providerVersion;
    private int _providerMajorVersion;
    private int _providerMinorVersion;

    private ClientSideQueue _csq;
    private RequestReplyHandler _requestReplyHandler;
    private final Map<Destination, SessionContextPool> _sessionPools = new HashMap<Destination, SessionContextPool>();
    private final Map<String, FailedStateCode> _failedTriggers = new ConcurrentHashMap<String, FailedStateCode>();
    private volatile CountDownLatch _startupLatch = new CountDownLatch(1);

    /**
     * Creates the alias of the given association type: 0 for JNDI, 1 for the native provider.
     */
    static ConnectionAlias createConnectionAlias(int associationType, IData data) throws Exception {
        ConnectionAlias alias = associationType == 1 ? new NativeWMConnectionAlias(data) : new JNDIConnectionAlias(data);
        // the client side queue takes messages from the start, also while the alias never connected
        alias.createCSQ();
        return alias;
    }

    private void createCSQ() throws Exception {
        if (_useCSQ && _csq == null) {
            ClientSideQueueFactory csqFactory = JMSSubsystem.getInstance().getClientSideQueueFactory();
            if (csqFactory != null) {
                _csq = csqFactory.create(this);
            }
        }
    }

    protected ConnectionAlias(IData data) throws Exception {
        if (data == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "data");
        }
    }

    /**
     * Reads the settings common to all aliases.
     */
    protected void setFromData(IData data) throws JMSSubsystemException {
        IDataCursor cr = data.getCursor();
        try {
            String name = IDataUtil.getString(cr, "aliasName");
            if (name == null || name.length() < 1) {
                throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
            }
            String clientID = IDataUtil.getString(cr, "clientID");
            if (clientID == null || clientID.length() < 1) {
                throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "clientID");
            }
            _name = name;
            _clientID = clientID;
            _description = IDataUtil.getString(cr, "description");
            _jmsUser = IDataUtil.getString(cr, "user");

            String pass = IDataUtil.getString(cr, "password");
            if (pass != null) {
                _jmsPass = savePassword(pass);
            } else if (_jmsPass == null) {
                _jmsPass = retrievePassword();
            }

            _transactionType = IDataUtil.getInt(cr, "transactionType", 0);
            if (_transactionType < 0 || _transactionType > 2) {
                throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER,
                        new String[] {"transactionType", String.valueOf(_transactionType)});
            }
            String loader = IDataUtil.getString(cr, "classLoader");
            _classLoaderName = (loader == null || loader.length() < 1) ? "INTEGRATION_SERVER" : loader;
            _enabled = IDataUtil.getBoolean(cr, "enabled", _enabled);
            _systemGenerated = IDataUtil.getBoolean(cr, "systemGenerated", false);
            _manageDestinations = IDataUtil.getBoolean(cr, "manageDestinations", false);
            _csqSize = IDataUtil.getInt(cr, "csqSize", -1);
            _useCSQ = _csqSize != 0;
            _csqDrainInOrder = IDataUtil.getBoolean(cr, "csqDrainInOrder", true);
            _allowNewConnectionPerTrigger = IDataUtil.getBoolean(cr, "allowNewConnectionPerTrigger", false);
            _allowReplyToConsumer = IDataUtil.getBoolean(cr, "allowReplyToConsumer", false);
            _tempQueueCreateAllowed = IDataUtil.getBoolean(cr, "optTempQueueCreate", true);
            _enableRequestReply = IDataUtil.getBoolean(cr, "enableRequestReply", false);
            _producerMaxRetryAttempts = IDataUtil.getInt(cr, "producerMaxRetryAttempts", 0);
            _producerRetryInterval = IDataUtil.getInt(cr, "producerRetryInterval", 1000);
            _producerSessionPooling = IDataUtil.getBoolean(cr, "producerCachingMode", false);
            _producerSessionPoolMin = IDataUtil.getInt(cr, "producerSessionPoolMinSize", 1);
            _producerSessionPoolMax = IDataUtil.getInt(cr, "producerSessionPoolSize", 30);
            if (_producerSessionPoolMin < 1) _producerSessionPoolMin = 1;
            if (_producerSessionPoolMax < _producerSessionPoolMin) _producerSessionPoolMax = _producerSessionPoolMin;
        } finally {
            cr.destroy();
        }
    }

    /**
     * Returns the settings of the alias; with <code>includeRuntimeData</code> the connection state
     * and the last error are added.
     */
    public IData getAsData(boolean includeRuntimeData) {
        IData data = IDataFactory.create();
        IDataCursor cr = data.getCursor();
        IDataUtil.put(cr, "aliasName", _name);
        IDataUtil.put(cr, "description", _description);
        IDataUtil.put(cr, "clientID", _clientID);
        IDataUtil.put(cr, "user", _jmsUser);
        IDataUtil.put(cr, "passwordHandle", constructPasswordHandle(_name));
        IDataUtil.put(cr, "transactionType", _transactionType);
        IDataUtil.put(cr, "classLoader", _classLoaderName);
        IDataUtil.put(cr, "enabled", String.valueOf(_enabled));
        IDataUtil.put(cr, "systemGenerated", String.valueOf(_systemGenerated));
        IDataUtil.put(cr, "manageDestinations", String.valueOf(_manageDestinations));
        IDataUtil.put(cr, "csqSize", _csqSize);
        IDataUtil.put(cr, "csqDrainInOrder", String.valueOf(_csqDrainInOrder));
        IDataUtil.put(cr, "allowNewConnectionPerTrigger", String.valueOf(_allowNewConnectionPerTrigger));
        IDataUtil.put(cr, "allowReplyToConsumer", String.valueOf(_allowReplyToConsumer));
        IDataUtil.put(cr, "optTempQueueCreate", String.valueOf(_tempQueueCreateAllowed));
        IDataUtil.put(cr, "enableRequestReply", String.valueOf(_enableRequestReply));
        IDataUtil.put(cr, "producerMaxRetryAttempts", (int) _producerMaxRetryAttempts);
        IDataUtil.put(cr, "producerRetryInterval", (int) _producerRetryInterval);
        IDataUtil.put(cr, "producerCachingMode", String.valueOf(_producerSessionPooling));
        IDataUtil.put(cr, "producerSessionPoolMinSize", _producerSessionPoolMin);
        IDataUtil.put(cr, "producerSessionPoolSize", _producerSessionPoolMax);
        if (includeRuntimeData) {
            IDataUtil.put(cr, "connected", String.valueOf(isConnected()));
            if (_lastError != null) {
                IDataUtil.put(cr, "lastError", _lastError.toString());
            }
        }
        cr.destroy();
        return data;
    }

    /** Returns the provider's metadata as data; subclasses add the provider name. */
    public IData getConnectionMetaDataAsData() {
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();
        IDataUtil.put(ic, "aliasName", _name);
        IDataUtil.put(ic, "clientID", _clientID);
        ic.destroy();
        return data;
    }

    // ---------------------------------------------------------------- provider specific

    public abstract ConnectionFactory lookupConnectionFactory() throws Exception;

    public abstract ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception;

    public abstract Destination lookupDestination(String destinationName, int destinationType) throws Exception;

    public abstract void releasesContextResources();

    protected abstract void checkDependencies();

    protected abstract void checkForPolicy(ConnectionFactory connectionFactory) throws JMSSubsystemException;

    protected abstract void checkUpdateStatus();

    protected abstract boolean isUpdating();

    protected abstract int getAssociationType();

    public abstract BrokerClientInfo getSubscriberClientInfo(String subscriberName);

    public abstract String[][] listDestinations() throws JMSSubsystemException;

    public abstract Map<String, WmQueue> listQueues() throws JMSSubsystemException;

    public abstract Map<String, WmTopic> listTopics() throws JMSSubsystemException;

    public abstract String[] listDurableSubscribers(String topicName) throws JMSSubsystemException;

    public abstract Map<String, Map<String, String>> listNirvanaDestinations() throws JMSSubsystemException;

    public abstract void createNirvanaQueue(String key, String name) throws JMSSubsystemException;

    public abstract void createNirvanaTopic(String key, String name) throws JMSSubsystemException;

    public abstract String[] listNirvanaDurableSubscribers(String topicName) throws JMSSubsystemException;

    // ---------------------------------------------------------------- life cycle

    /**
     * Looks up the connection factory, opens and starts the connection, then starts the client
     * side queue and the request-reply listener and tells the observers.
     */
    protected synchronized void startConnection() throws Exception {
        if (_connectionHandle != null && _connectionHandle.isActive()) {
            return;
        }
        ConnectionFactory factory = lookupConnectionFactoryAndInitVars();
        checkForPolicy(factory);
        ConnectionHandle handle = ConnectionHandle.createConnectionHandle(this);
        try {
            handle.initConnection(factory);
            _connectionHandle = handle;
            handle.startConnection();
            ConnectionMetaData md = handle.getMetaData();
            if (md != null) {
                _providerName = md.getJMSProviderName();
                _providerVersion = md.getProviderVersion();
                _providerMajorVersion = md.getProviderMajorVersion();
                _providerMinorVersion = md.getProviderMinorVersion();
            }
        } catch (Exception e) {
            handle.close();
            _connectionHandle = null;
            throw e;
        }

        createCSQ();
        if (_enableRequestReply) {
            if (_requestReplyHandler == null) {
                _requestReplyHandler = new RequestReplyHandler(this);
            }
            _requestReplyHandler.startListener();
        }
        _failedTriggers.clear();
        _startupLatch.countDown();
        setChanged();
        notifyObservers(Integer.valueOf(CONNECTION_STARTED));
        // the JMS triggers registered on this alias start with it
        JMSTriggerConfiguration triggers = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
        if (triggers != null) {
            triggers.startTriggers(this);
        }
    }

    /**
     * Stops and closes the connection, its pooled sessions and the request-reply listener.
     */
    synchronized void stopConnection() {
        if (_startupLatch.getCount() == 0) {
            _startupLatch = new CountDownLatch(1);
        }
        setChanged();
        notifyObservers(Integer.valueOf(CONNECTION_STOPPED));
        if (_requestReplyHandler != null) {
            _requestReplyHandler.stopListener();
        }
        synchronized (_sessionPools) {
            for (SessionContextPool pool : _sessionPools.values()) {
                pool.destroy();
            }
            _sessionPools.clear();
        }
        if (_connectionHandle != null) {
            _connectionHandle.stop();
            _connectionHandle.close();
            _connectionHandle = null;
        }
    }

    /**
     * Stops the connection and waits the given number of milliseconds before returning.
     */
    protected void stopConnectionWithDelay(int delay) {
        stopConnection();
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Called by the server at shutdown: stops the connection. */
    void shutdown() {
        stopConnection();
    }

    /** The alias is deleted: stop it and tell the client side queue to shut down. */
    void destroy() {
        stopConnection();
        setChanged();
        notifyObservers(Integer.valueOf(CONNECTION_DESTROYED));
        deleteObservers();
        if (_csq != null) {
            ClientSideQueueFactory csqFactory = JMSSubsystem.getInstance().getClientSideQueueFactory();
            if (csqFactory != null) {
                try {
                    csqFactory.destroy(_name);
                } catch (Exception e) {
                    JournalLogger.logError(3, 134, e);
                }
            }
            _csq = null;
        }
    }

    /**
     * Blocks a consumer until the alias has started, at most the startup wait.
     */
    public void waitForAliasStartup() {
        try {
            _startupLatch.await(STARTUP_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pings the provider; false if the connection is broken. */
    boolean keepAlive() {
        ConnectionHandle handle = _connectionHandle;
        if (handle == null) {
            return false;
        }
        try {
            handle.keepAlive();
            return true;
        } catch (JMSException e) {
            setLastError(e);
            JournalLogger.logDebugPlus(3, 56, 134, JMSUtil.jmsExceptionToString(e));
            return false;
        }
    }

    /** Checks the state that this alias depends on; by default nothing. */
    void monitorDependentState() {
        if (_connectionHandle != null && !_connectionHandle.isActive() && !isUpdating()) {
            stopConnection();
        }
    }

    /**
     * Connection errors reported by the provider stop the connection; the monitor restarts it.
     */
    public void onException(JMSException exception) {
        setLastError(exception);
        JournalLogger.logError(56, 134, JMSUtil.jmsExceptionToString(exception));
        if (getErrorResolver() == null || getErrorResolver().isFatal(exception)) {
            stopConnection();
        }
    }

    /** Tells the connection handle that an asset (trigger) no longer needs its connection. */
    public void notifyAssetClosing(String assetName) {
        ConnectionHandle handle = _connectionHandle;
        if (handle != null) {
            handle.closeConnectionForAsset(assetName);
        }
    }

    /** Records a trigger that could not start on this alias. */
    public void addFailedTrigger(String triggerName, FailedStateCode code) {
        if (triggerName != null && code != null) {
            _failedTriggers.put(triggerName, code);
        }
    }

    /**
     * Tells the observers (the web service endpoints and queues that use this alias) that its
     * provider settings changed, so that they look their destinations up again.
     */
    void refreshWSD() {
        JournalLogger.logDebug(998, 134, "JMS connection alias " + _name + " settings changed");
        setChanged();
        notifyObservers(Integer.valueOf(SETTINGS_CHANGED));
    }

    // ---------------------------------------------------------------- sessions

    private ConnectionHandle getHandle() throws ResourceUnavailableException {
        ConnectionHandle handle = _connectionHandle;
        if (handle == null || !handle.isAvailable()) {
            throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] {_name});
        }
        return handle;
    }

    public Session createSession(String asset, int acknowledgeMode) throws JMSSubsystemException, ResourceUnavailableException {
        return getHandle().createSession(asset, acknowledgeMode);
    }

    public TransactedSession createTransactedSession(String asset) throws JMSSubsystemException, ResourceUnavailableException {
        return getHandle().createTransactedSession(asset);
    }

    public TransactedSession createTransactedSession(String asset, String clusterNodes) throws JMSSubsystemException, ResourceUnavailableException {
        return getHandle().createTransactedSession(asset, clusterNodes);
    }

    public TransactedSession createPolicyOverrideTransactedSession(String asset, String clusterNodes) throws JMSSubsystemException, ResourceUnavailableException {
        return getHandle().createPolicyOverrideTransactedSession(asset, clusterNodes);
    }

    public TemporaryQueue getTemporaryQueue() throws ResourceUnavailableException {
        return getHandle().getTemporaryQueue();
    }

    public ConnectionMetaData getMetaData() throws ResourceUnavailableException {
        return getHandle().getMetaData();
    }

    /**
     * Looks up a destination: 0 queue, 1 topic.
     */
    public Destination getDestination(String name, int type) throws JMSSubsystemException, ResourceUnavailableException {
        if (name == null || name.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION_NAME);
        }
        try {
            return lookupDestination(name, type);
        } catch (JMSSubsystemException e) {
            throw e;
        } catch (Exception e) {
            throw new JMSSubsystemException(e);
        }
    }

    /**
     * Returns a pooled session for producing to the destination, creating the pool at first use.
     */
    public PooledSessionContext getPooledSessionContext(Destination destination) throws JMSSubsystemException, ResourceUnavailableException {
        SessionContextPool pool;
        synchronized (_sessionPools) {
            pool = _sessionPools.get(destination);
            if (pool == null) {
                pool = new SessionContextPool(_producerSessionPoolMin, _producerSessionPoolMax, this, destination,
                        _name + ":" + destination);
                _sessionPools.put(destination, pool);
            }
        }
        return pool.allocate();
    }

    public RequestReplyHandler getRequestReplyHandler() {
        return _requestReplyHandler;
    }

    public ClientSideQueue getOutboundCSQ() {
        return _csq;
    }

    public boolean isPublishingSuspended() {
        ConnectionHandle handle = _connectionHandle;
        return handle != null && handle.isPublishingSuspended();
    }

    public boolean isXAMultisendAvailable() {
        ConnectionHandle handle = _connectionHandle;
        return handle != null && handle.isXAMultisendAvailable();
    }

    // ---------------------------------------------------------------- destinations admin

    public boolean canCreateDestinations() throws JMSSubsystemException {
        return _manageDestinations && isConnected();
    }

    public boolean canListDestinations() throws JMSSubsystemException {
        return isConnected();
    }

    public boolean canUnsubscribe() throws JMSSubsystemException {
        return _manageDestinations && isConnected();
    }

    public WmQueue createQueue(String key, String queueName, boolean persistence, boolean inOrder,
                               boolean priority, boolean replaceDefinition) throws JMSSubsystemException {
        ConnectionHandle handle = _connectionHandle;
        if (handle == null) {
            throw new JMSSubsystemException(JMSBundle.NOT_CONNECTED, _name);
        }
        if (replaceDefinition) {
            try {
                handle.deleteQueue(queueName);
            } catch (JMSSubsystemException e) {
                // the queue did not exist
            }
        }
        return handle.createQueue(queueName, persistence, inOrder, priority);
    }

    public WmTopic createTopic(String key, String topicName, boolean replaceDefinition) throws JMSSubsystemException {
        ConnectionHandle handle = _connectionHandle;
        if (handle == null) {
            throw new JMSSubsystemException(JMSBundle.NOT_CONNECTED, _name);
        }
        if (replaceDefinition) {
            try {
                handle.deleteTopic(topicName);
            } catch (JMSSubsystemException e) {
                // the topic did not exist
            }
        }
        return handle.createTopic(topicName);
    }

    /** Separates the subscription name from the client ID in durable names on a UM realm. */
    public static final String NIRVANA_DURABLE_CLIENT_SEPARATOR = "##";

    /**
     * The name of a durable subscription as kept on a Universal Messaging channel: durable
     * subscriptions belong to a client ID (JMS), so the alias's client ID is appended to the
     * subscription name when one is set.
     */
    public String encodeNirvanaDurableSubscriberName(String name) {
        if (name == null) {
            return null;
        }
        if (_clientID == null || _clientID.length() == 0) {
            return name;
        }
        return name + NIRVANA_DURABLE_CLIENT_SEPARATOR + _clientID;
    }

    /**
     * The subscription name of a durable name kept on a Universal Messaging channel (see
     * encodeNirvanaDurableSubscriberName): the client ID part is removed.
     */
    public String decodeNirvanaDurableSubscriberName(String durableName) {
        if (durableName == null) {
            return null;
        }
        int sep = durableName.lastIndexOf(NIRVANA_DURABLE_CLIENT_SEPARATOR);
        return sep >= 0 ? durableName.substring(0, sep) : durableName;
    }

    // ---------------------------------------------------------------- accessors

    public String getName() { return _name; }

    protected void setName(String name) { _name = name; }

    public String getDescription() { return _description; }

    public String getClientID() { return _clientID; }

    public int getTransactionType() { return _transactionType; }

    public boolean isTransacted() { return _transactionType != 0; }

    public String getClassLoaderName() { return _classLoaderName; }

    public boolean isEnabled() { return _enabled; }

    public void setEnabled(boolean enabled) { _enabled = enabled; }

    public boolean isConnected() {
        ConnectionHandle handle = _connectionHandle;
        return handle != null && handle.isActive();
    }

    public boolean isBroker() {
        ConnectionHandle handle = _connectionHandle;
        return handle != null && handle.isBroker();
    }

    public boolean isNirvana() {
        ConnectionHandle handle = _connectionHandle;
        return handle != null && handle.isNirvana();
    }

    public boolean isTempQueueCreateAllowed() { return _tempQueueCreateAllowed; }

    public boolean getAllowNewConnectionPerTrigger() { return _allowNewConnectionPerTrigger; }

    public boolean getAllowReplyToConsumer() { return _allowReplyToConsumer; }

    public long getCSQSize() { return _csqSize; }

    public boolean isCSQDrainInOrder() { return _csqDrainInOrder; }

    public long getProducerMaxRetryAttempts() { return _producerMaxRetryAttempts; }

    public long getProducerRetryInterval() { return _producerRetryInterval; }

    public boolean isProducerSessionPoolingEnabled() { return _producerSessionPooling; }

    public boolean isUsingClusterPolicy() { return _isUsingClusterPolicy; }

    public boolean isXAMultisend() { return _isXAMultiSend; }

    public boolean isBEMultisend() { return _isBEMultiSend; }

    public boolean isClusterPolicyOverride() { return _isClusterPolicyOverride; }

    public int getClusterPolicy() { return _clusterPolicy; }

    public ErrorResolver getErrorResolver() {
        if (isBroker()) {
            return new WmErrorResolver();
        }
        return new DefaultErrorResolver();
    }

    public String getProviderName() { return _providerName; }

    public String getProviderVersion() { return _providerVersion; }

    public int getProviderMajorVersion() { return _providerMajorVersion; }

    public int getProviderMinorVersion() { return _providerMinorVersion; }

    public Throwable getLastError() { return _lastError; }

    public void setLastError(Throwable t) { _lastError = t; }

    /**
     * The number of failed starts so far; a different error than the last one restarts the count.
     */
    public int getFailedAttempts(Exception ex) {
        if (ex != null && _lastError != null && !String.valueOf(ex.getMessage()).equals(String.valueOf(_lastError.getMessage()))) {
            _failedAttempts = 0;
        }
        return _failedAttempts;
    }

    public void setFailedAttempts(int attempts) { _failedAttempts = attempts; }

    public int compareTo(ConnectionAlias other) {
        return String.valueOf(_name).compareTo(String.valueOf(other._name));
    }

    // ---------------------------------------------------------------- passwords

    public static String constructPasswordHandle(String name) {
        return "wm.is.admin.jms.connectionAlias." + name;
    }

    public static String generateUniqueID() {
        String unique = UUID.generate();
        unique = unique.replace('@', '_');
        unique = unique.replace('\\', '_');
        unique = unique.replace('#', '_');
        unique = unique.replace('/', '_');
        unique = unique.replace('=', '_');
        return unique;
    }

    private String savePassword(String password) {
        String handle = constructPasswordHandle(_name);
        try {
            OutboundPasswordManager.storePassword(handle, new WmSecureString(password));
        } catch (Exception e) {
            JournalLogger.logError(3, 134, e);
        }
        return password;
    }

    private String retrievePassword() {
        try {
            WmSecureString secPw = OutboundPasswordManager.retrievePassword(constructPasswordHandle(_name));
            return secPw == null ? null : secPw.toString();
        } catch (Exception e) {
            JournalLogger.logError(3, 134, e);
            return null;
        }
    }
}
