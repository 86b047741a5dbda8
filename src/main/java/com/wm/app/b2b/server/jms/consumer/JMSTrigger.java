package com.wm.app.b2b.server.jms.consumer;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.message.SimpleMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.wss.JMSMessageConsumer;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.msg.IMessage;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.jms.Message;

public class JMSTrigger extends NSJMSTrigger implements HotDeploymentLifecycleHandler {

    // =========================================================================
    // CONSTANTS
    public static final int STATE_ENABLED = 0;
    public static final int STATE_DISABLED = 1;
    public static final int STATE_SUSPENDED_TEMP = 2;

    public static final int TRIGGER_STOP_EVENT = 0;
    public static final int TRIGGER_THROTTLE_CHANGE_EVENT = 1;

    public static final String CONNECTION_ID = "_WMIS_CONNECTION_ID";
    private static final String KEY_TOTAL_THROTTLED_SESSIONS = "totalThrottledSessions";
    private static final String KEY_JMS_CONNECTION_ALIAS_TYPE = "aliasType";
    private static final String KEY_JMS_WSE_ALIAS = "wseAlias";

    private static final int MAX_CONNECTION_COUNT = 10;

    // Keys and values of the join trigger_state record
    public static final String STATE = "state";
    public static final String TIMESTAMP = "timestamp";
    public static final String NAME = "name";
    public static final String TIMEOUT = "timeout";
    public static final String SERVERID = "serverid";
    public static final String VIRTUALDOCUMENT = "virtualdoc";
    public static final int PENDING_STATE = 1;
    public static final int PROCESSING_STATE = 2;
    public static final int COMPLETE_STATE = 3;
    public static final int FINISH_STATE = 4;

    // =========================================================================
    // INSTANCE DATA

    /*
     * The server session.
     */
    private Session serverSession;
    private Throwable lastError;
    private IData nodeData;

    private ArrayList<Consumer> consumerList = null;
    private Object consumerLock = new Object();
    private boolean consumersReady = false;
    private Object andJoinLock = new Object();

    private String wseAliasName;
    private Session session;
    private NSName tempResourceMonitoringSvcName = null;
    private boolean suspendOnHotDeploy = false;

    // =========================================================================
    // STATIC DATA

    private static RuntimeConfiguration runtimeConfiguration;
    private static JMSTriggerConfiguration jmsTriggerConfig;

    static {
        if (!PackageManager.isOffline()) {
            runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
            jmsTriggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
        }
    }

    private static final String STOP_REQUEST_TIMEOUT_PROPERTY = "watt.server.jms.trigger.stopRequestTimeout";
    private static final int STOP_REQUEST_TIMEOUT_DEFAULT = 3;

    private static final int STOP_REQUEST_TIMEOUT = Config.getPositiveIntProperty(STOP_REQUEST_TIMEOUT_DEFAULT, STOP_REQUEST_TIMEOUT_PROPERTY);

    // For testing only. A value above 1 overrides the connection count,
    // and only when the trigger is set for concurrent processing.
    private static final int TEST_CON_COUNT = Config.getPositiveIntProperty(1, "watt.server.jms.test.connectionCountOverride");

    // =========================================================================
    // CONSTRUCTOR

    @Override
    public void hotDeploymentStarted() {
        // Only a trigger that is running and not already suspended is suspended here. The flag
        // makes sure the end or cancel of the deployment resumes only what this method suspended.
        if (!isConsumerSuspended()) {
            suspendOnHotDeploy = true;
            suspendTrigger();
            JournalLogger.logDebugPlus(2, 400, 134, getName());
        }
    }

    @Override
    public void hotDeploymentEnded() {
        // A trigger that was already suspended before the deployment started stays suspended.
        if (suspendOnHotDeploy) {
            suspendOnHotDeploy = false;
            resumeTrigger();
            JournalLogger.logDebugPlus(2, 401, 134, getName());
        }
    }

    @Override
    public void hotDeploymentCancelled() {
        if (suspendOnHotDeploy) {
            suspendOnHotDeploy = false;
            resumeTrigger();
            JournalLogger.logDebugPlus(2, 402, 134, getName());
        }
    }

    public JMSTrigger(IData namedNodeData) {
        this(null, namedNodeData);
    }

    public JMSTrigger(Namespace wmNamespace, IData namedNodeData) {
        super(wmNamespace, namedNodeData);
        init();
    }

    protected synchronized void init() {
        if (this.initialized) {
            return;
        }

        super.init();
        this.initialized = true;
    }

    protected String getWseAliasName() {
        return wseAliasName;
    }

    protected void setWseAliasName(String wseAliasName) {
        this.wseAliasName = wseAliasName;
    }

    public boolean isConsumerStarted() {
        // These four checks report false when consumers are not ready or the list is empty. So
        // isConsumerStopped() is false for a trigger that has never started.
        if (!consumersReady || consumerList == null || consumerList.isEmpty()) {
            return false;
        }
        Iterator<Consumer> it = consumerList.iterator();
        while (it.hasNext()){
            Consumer c = it.next();
            if (!c.isRunning()) return false;
        }
        return true;
    }

    public boolean isConsumerStartedOrStarting() {
        if (!consumersReady || consumerList == null || consumerList.isEmpty()) {
            return false;
        }
        Iterator<Consumer> it = consumerList.iterator();
        while (it.hasNext()){
            Consumer c = it.next();
            if (c.isStopped()) return false;
        }
        return true;
    }

    public boolean isConsumerSuspended() {
        if (!consumersReady || consumerList == null || consumerList.isEmpty()) {
            return false;
        }
        Iterator<Consumer> it = consumerList.iterator();
        while (it.hasNext()){
            Consumer c = it.next();
            if (!c.isSuspended()) return false;
        }
        return true;
    }

    public boolean isConsumerStopped() {
        if (!consumersReady || consumerList == null || consumerList.isEmpty()) {
            return false;
        }
        Iterator<Consumer> it = consumerList.iterator();
        while (it.hasNext()){
            Consumer c = it.next();
            if (!c.isStopped()) return false;
        }
        return true;
    }

    /*
     * Returns the current number of consumer threads that are servicing this
     * trigger. If the consumer is not running, returns -1 to indicate that no
     * threads are running.
     */
    public int getConsumersCurrentThreadCount() {
        // isConsumerStarted() already makes sure the list is not empty, so this inner -1 branch
        // cannot be reached.
        if (isConsumerStarted()) {
            if (consumerList.isEmpty()) {
                return -1;
            }
            int count = 0;
            Iterator<Consumer> it = consumerList.iterator();
            while (it.hasNext()){
                Consumer c = it.next();
                count += c.getCurrentThreadCount();
            }
            return count;
        } else {
            return -1;
        }
    }

    public int getState() {
        // Disabled takes priority over suspended. A trigger counts as suspended only when every
        // consumer is suspended.
        if (!enabled) {
            return STATE_DISABLED;
        } else if (isConsumerSuspended()) {
            return STATE_SUSPENDED_TEMP;
        } else {
            return STATE_ENABLED;
        }
    }

    @Override
    public NSName getResourceMonitoringSvcName() {
        if (tempResourceMonitoringSvcName != null) {
            return tempResourceMonitoringSvcName;
        }
        return super.getResourceMonitoringSvcName();
    }

    public void overrideResourceMonitoringSvcName(NSName value) {
        this.tempResourceMonitoringSvcName = value;
    }

    public void resetResourceMonitoringSvcName() {
        this.tempResourceMonitoringSvcName = null;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public synchronized Session getServerSession() {
        if (serverSession == null) {
            try {
                // Set up a server session for this trigger.  Keep this new session.
                SessionManager ssnMgr = SessionManager.create();
                // The session context never times out and is kept, so it is reused by every
                // invocation of this trigger. If creating it fails, null is returned and creation
                // is tried again on the next call.
                serverSession = ssnMgr.createContext(Long.MAX_VALUE,  getNSName().getFullName());
                serverSession.setTriggerSessionType(Session.TriggerSessionType.Reusable);
                serverSession.setKeepSession();
            } catch (Exception e) {
                JournalLogger.logCritical(9998, 134, e);
            }
        }
        return serverSession;
    }

    /**
     * Return the number of possible concurrent executions for this trigger consumer.
     *
     * In general this is the number of concurrent threads multiplied by a user
     * settable percent.
     */
    public int getTotalThrottledThreads(int consumerIndex) {
        int possibleThreads = getTotalThrottledThreads();

        // With a connection per trigger, the throttled threads are split across the connections
        ConnectionAlias alias = null;
        try {
            alias = runtimeConfiguration.getConnectionAlias(getAliasName());
        } catch (JMSSubsystemException J) {}  // ignore

        // The split only applies when the alias allows a connection per trigger and more than one
        // connection is configured; otherwise every consumer gets the full throttled total.
        if (alias != null && alias.getAllowNewConnectionPerTrigger() && connectionCount > 1) {

            // With fewer threads than connections, each consumer still gets one thread, so the
            // total can exceed the trigger's thread count.
            if (possibleThreads <= connectionCount) {
                possibleThreads = 1;
            }
            else {
                // The remainder goes one each to the lowest consumer indexes. For example 10
                // threads over 3 connections gives 3 each with remainder 1, so consumer 0 gets 4
                // and consumers 1 and 2 get 3.
                int r = possibleThreads % connectionCount;
                possibleThreads = possibleThreads/connectionCount;
                if ((consumerIndex + 1) <= r) possibleThreads++;
            }
        }

        return possibleThreads;

    }

    /*
     * Return the number of possible concurrent executions for this trigger.
     *
     * In general this is the number of concurrent threads multiplied by a user
     * settable percent.
     */
    public int getTotalThrottledThreads() {
        // A trigger that is not concurrent always runs on one thread, whatever the throttle.
        if (!isConcurrent) {
            return 1;
        }

        int total = getMaxConcurrentThreads();
        int throttle = jmsTriggerConfig.getProcessingThrottle();
        if (throttle > 0 && throttle < 100) {
            // The throttle is a percentage, and only values from 1 to 99 scale the total. For
            // example 10 threads at 25 percent rounds 2.5 up to 3. Values of 0 or 100 and above
            // leave the maximum unchanged.
            total = Math.round((float)total * (float)(throttle * .01));
        }
        // Rounding a small total can give 0, so at least one thread is always allowed.
        if (total < 1) return 1;
        return total;

    }

    /*
     * Return the name of this trigger.
     */
    public String getName() {
        return getNSName().getFullName();
    }

    /*
     * Return the service that matches this message.
     *
     */
    public NSName getService(IMessage value) {
        return getService(value, null);
    }

    private NSName getService(IMessage value, Locale locale) {
        Iterator<JMSRoutingRule> iter = routingRules.iterator();

        while(iter.hasNext()) {
            JMSRoutingRule rule = iter.next();
            if (rule.isSatisfied(value, locale)) {
                // the first satisfied rule decides the service
                return rule.getServiceName();
            }
        }
        return null;
    }

    /*
     * Return the session for this trigger.
     *
     */
    public synchronized Session getSession() {
        if (session == null) {
            session = new Session(getNSName().getFullName());

            // Attach the default iContext to the new session.
            iContext ic = iContext.getDefault();
            session.setIContext(ic);
        }
        return session;
    }

    /**
     * Sets the last error generated during start.
     */
    protected void setLastError(Throwable error) {
        this.lastError = error;
    }

    /*
     * Registers the trigger with the subsystem. If the trigger is enabled and
     * its connection alias is connected, the trigger is started.
     *
     * @return true if registration was successful, false otherwise
     */
    public boolean register() {

        // An empty alias name cannot register. Note that unregister() below also rejects an
        // empty name.
        if (aliasName == null || aliasName.length() <= 0) {
            return false;
        }

        // If enabled, try to start the trigger.
        if (enabled) {
            ConnectionAlias alias = null;
            try {
                // It's OK if the alias doesn't exist yet
                alias = runtimeConfiguration.getConnectionAlias(getAliasName());
                // A missing or disconnected alias is not an error; the trigger is registered but
                // not started.
                if (alias != null && alias.isConnected()) {
                    startTrigger(alias, jmsTriggerConfig.getThreadPool());
                }
            } catch (Exception ex) {
                JournalLogger.logDebug(129, 134, getName(), ex);
                if (alias != null) {
                    alias.addFailedTrigger(getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
                }
                setLastError(ex);
            }
        }

        try {
            // Add this trigger to the trigger configuration
            jmsTriggerConfig.registerTrigger(this);
        } catch (Exception ex) {
            JournalLogger.logError(64, 134, getName(), ex);
            return false;
        }

        return true;
    }

    /*
     * Unregisters the trigger from the subsystem. If the trigger is currently
     * enabled, we attempt to stop it.
     * @return true if unregistration was successful, false otherwise
     */
    public boolean unregister() {
        if (aliasName == null || aliasName.length() <= 0) {
            return false;
        }
        if (enabled && isConsumerStartedOrStarting()) {
            // first clear the enabled field, then stop the trigger (force it).
            enabled = false;
            try {
                stopTrigger(true);
            } catch (Exception ignore) { }
        }

        // Remove the trigger from the configuration.
        try {
            jmsTriggerConfig.unregisterTrigger(this);
        } catch (Exception ex) {
            JournalLogger.logError(65, 134, getName(), ex);
            return false;
        }

        return true;
    }

    /*
     * Validates and enables the trigger.
     */
    synchronized void enableTrigger() throws Exception {
        // Enabling a trigger that is already enabled and running does nothing, and it does not
        // write the disk state again.
        if (enabled && isConsumerStartedOrStarting()) {
            return;
        }

        synchronized(nodeData) {
            setEnabled(true);
            try {
                validate();
                ConnectionAlias alias = runtimeConfiguration.getConnectionAlias(getAliasName());
                if (alias.isConnected()) {
                    startTrigger(alias, jmsTriggerConfig.getThreadPool());
                }
            } catch (Exception ex) {
                // If the trigger fails to validate or start, enabled goes back to false. A last
                // error that startTrigger already recorded is kept in place of this one.
                setEnabled(false);
                if (getLastError() == null) {
                    setLastError(ex);
                }
                throw ex;
            }

            // Update the trigger disk state.
            if (!isEnabledOnDisk()) {
                setEnabledOnDisk(true);
                updateNode();
            }
        }
    }

    /*
     * Disables the trigger.
     */
    void disableTrigger(boolean neverRestart) throws Exception {
        synchronized(nodeData) {
            // enabled is cleared before stopping, so a concurrent enable or register sees the
            // trigger as disabled.
            enabled = false;

            // Stop the trigger, forcing it if requested.
            stopTrigger(neverRestart);

            // Update the trigger disk state.
            if (isEnabledOnDisk()) {
                setEnabledOnDisk(false);
                updateNode();
            }
        }
    }

    /*
     * Starts the trigger. This method needs to be called after the connection
     * alias has started.
     */
    void startTrigger(ConnectionAlias alias,
                      ControlledConsumerThreadPool threadPool)
        throws Exception {
        // Any earlier hot deployment registration is removed first, so that a restart does not
        // register this trigger twice.
        HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(this);
        JournalLogger.logDebugPlus(2, 404, 134, getName());

        ArrayList<JMSRoutingRule> rules = getRoutingRules();
        Set<String> nodeNames = new HashSet<String>();

        if (rules != null) {
            for (int i = 0; i < rules.size(); ++i) {
                nodeNames.add(rules.get(i).getServiceName().toString());
            }
        }

        NSName resolverService = getResolverServiceName();

        if (resolverService != null) {
            nodeNames.add(resolverService.toString());
        }

        if (nodeNames.size() > 0) {
            // Listen for hot deployment of the services the trigger refers to
            HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, this);
            JournalLogger.logDebugPlus(2, 403, 134, getName());
        }

        synchronized(consumerLock) {
            JournalLogger.logDebugPlus(2, 998, 134, "[JMS-DEBUG 001] attempting to start trigger " + getName());
            if (isConsumerStartedOrStarting()) {
                JournalLogger.logDebugPlus(2, 998, 134, "[JMS-DEBUG 001B] trigger " + getName() + " not starting bc already running.");
                return;
            }

            // Can't support transactions and balancing
            if (alias.isTransacted() && alias.isUsingClusterPolicy()) {
                JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.WM_NO_TX_FOR_CLUSTER_POLICY);
                setLastError(jmse);
                throw jmse;
            }

            // Preserve the current class loader and override it. It will be
            // restored in the finally block.
            ClassLoader savedClassLoader = null;
            // Consumers are created under the alias's package class loader so that provider
            // classes from that package resolve. The finally block restores the caller's loader on
            // every path.
            if (!alias.getClassLoaderName().equals("INTEGRATION_SERVER")) {
                savedClassLoader = Thread.currentThread().getContextClassLoader();
                ClassLoader classLoader = ServerClassLoader.getPackageLoader(alias.getClassLoaderName());
                Thread.currentThread().setContextClassLoader(classLoader);
            }

            try {
                // Create consumer(s) and start listening for messages.
                consumerList = new ArrayList<Consumer>();

                // determine the consumer count
                int count = (isConcurrent  && connectionCount > 1) ? connectionCount : 1;

                // The configured count is capped at MAX_CONNECTION_COUNT, but the test override
                // below is applied after the cap and can exceed it.
                if (count > MAX_CONNECTION_COUNT) {
                    count = MAX_CONNECTION_COUNT;
                }

                // For testing only !
                if (isConcurrent && TEST_CON_COUNT > 1) {
                    count = TEST_CON_COUNT;
                }

                try {
                    int destCount = getDestinationFilterPairsCount();
                    // split and join is only used for Nirvana aliases
                    if (alias.isNirvana() && destCount > 1 && count > 1 && count >= destCount) {
                        int i = 0, j = 0;
                        Consumer c = null;

                        while ( i < count  ) {
                            if (j >= destCount) j = 0;
                            c = ConsumerFactory.createSplitJoinConsumers(alias, this, CONNECTION_ID + i, j, threadPool);
                            String threadID = threadPool.runTarget(c);
                            c.setThreadID(threadID);
                            consumerList.add(c);
                            i++;
                            j++;
                        }
                    } else {

                        int i = 0;
                        Consumer c = null;
                        while (i < count) {
                            JournalLogger.logDebugPlus(2, 998, 134, "[JMS-DEBUG 002] trigger " + getName() + " is starting consumer " + i);
                            try {
                                c = ConsumerFactory.createConsumer(alias, this, CONNECTION_ID + i, threadPool);
                                String threadID = threadPool.runTarget(c);
                                c.setThreadID(threadID);
                                consumerList.add(c);
                                i++;
                            } catch (Throwable t) {
                                JournalLogger.logDebugPlus(2, 998, 134, "[JMS-DEBUG 002B] trigger " + getName() + " failed to start consumer " + i + ": " + t);
                                throw t;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // If a later consumer fails to start, the consumers already started are
                    // stopped, so a failed start does not leave some of them running.
                    if (!consumerList.isEmpty()) {
                        Iterator<Consumer> it = consumerList.iterator();
                        while (it.hasNext()) {
                            Consumer c = it.next();
                            c.stopConsumer(STOP_REQUEST_TIMEOUT_DEFAULT);
                        }
                    }
                    throw ex;
                }
                // Set only after every consumer has started; until then the isConsumer* checks
                // report false.
                consumersReady = true;

                // The trigger started successfully, so clear the last error.
                setLastError(null);

                JournalLogger.logDebugPlus(1, 66, 134, getName());
            } catch (Exception ex) {
                setLastError(ex);
                throw ex;
            } catch (Throwable t) {
                setLastError(t);
                Server.logError(t);
                // Errors other than Exception are logged and wrapped, because this method only
                // declares Exception.
                throw new Exception("JMSTrigger.startTrigger: " + t);
            } finally {
                if (savedClassLoader != null) {
                    Thread.currentThread().setContextClassLoader(savedClassLoader);
                }
            }
        }
    }

    /*
     * Notify consumers the trigger is stopping
     */
    void prepareToStopTrigger() {
        synchronized(consumerLock) {
            Iterator<Consumer> it = consumerList.iterator();
            while (it.hasNext()) {
                Consumer c = it.next();
                c.prepareToStop();
            }
        }
    }

    /*
     * Stops the trigger. This method needs to be called before the connection
     * alias is stopped.
     */
    void stopTrigger(boolean neverRestart) {
        // This check is made outside consumerLock, so a concurrent start or stop can change the
        // list after it passes.
        if (!consumersReady || consumerList.isEmpty()) {
            return;
        }

        int timeout = STOP_REQUEST_TIMEOUT;

        // A forced stop uses the short default timeout
        if (neverRestart) {
            timeout = STOP_REQUEST_TIMEOUT_DEFAULT;
        }
        synchronized(consumerLock) {
            ConnectionAlias alias = null;
            try {
                alias = runtimeConfiguration.getConnectionAlias(getAliasName());
            } catch (Exception ex) {
                Server.logError(ex);
            }

            Iterator<Consumer> it = consumerList.iterator();
            while (it.hasNext()) {
                Consumer c = it.next();
                // Phase 1 runs on every consumer before phase 2 on any of them, so all consumers
                // stop taking messages before any of them is torn down.
                c.stopConsumerPhase1();
            }
            if (isConcurrent) {
                // wait until all outstanding tx's complete and close connections
                int maxDelay = 30;
                if (neverRestart) maxDelay = STOP_REQUEST_TIMEOUT_DEFAULT;
                // Only for transaction type 2: the wait is up to 30 seconds at one poll per
                // second, or STOP_REQUEST_TIMEOUT_DEFAULT seconds for a forced stop. After that
                // the stop goes on even if transactions are still open.
                if (alias != null && alias.getTransactionType() == 2) {
                    while(findNumberOfConsumersWithOutstandingTx() > 0) {
                        if (maxDelay-- <= 0) break;
                        JournalLogger.logWarning(998, 134, "Delaying trigger shutdown because consumers have outstanding transactions.");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                    }
                }
            }

            it = consumerList.iterator();
            int i = 0;
            while (it.hasNext()) {
                Consumer c = it.next();
                JournalLogger.logDebugPlus(2, 998, 134, "Requesting trigger " + getName() + " to stop. Index = " + i++);
                c.stopConsumerPhase2(timeout);
            }
            JournalLogger.logDebugPlus(2, 998, 134, "Requesting trigger " + getName() + " to close connections.");

            if (alias != null) alias.notifyAssetClosing(getName());

            // Cleared while still holding consumerLock, so a waiting startTrigger sees the trigger
            // as stopped.
            consumersReady = false;
        }

        JournalLogger.logDebugPlus(2, 67, 134, getName());
    }

    /*
     * Counts the consumers that have an outstanding transaction.
     */
    private int findNumberOfConsumersWithOutstandingTx() {

        int outstandingTxCount = 0;
        int index = 0;
        Iterator<Consumer> it = consumerList.iterator();
        while (it.hasNext()) {
            Consumer c = it.next();
            if (c.hasOutstandingTransactions()) {
                outstandingTxCount++;
                JournalLogger.logDebugPlus(
                        2,
                        998,
                        134,
                        "[XADEBUG14] Index = " + index + " has outstanding transactions.");
            }
            index++;
        }
        return outstandingTxCount;

    }

    /*
     * Suspends all consumers of the trigger.
     */
    void suspendTrigger() {
        // Does nothing until consumers are ready, so a suspend asked for before start is lost.
        if (!consumersReady || consumerList.isEmpty()) {
            return;
        }
        synchronized(consumerLock) {
            Iterator<Consumer> it = consumerList.iterator();
            Consumer c;
            while (it.hasNext()) {
                c = it.next();
                c.suspendConsumer();
            }
        }
        JournalLogger.logDebug(68, 134, getName());
    }

    /*
     * Suspends the trigger and sets the fault info on the trigger.
     */
    void suspendTrigger(Throwable t) {
        suspendTrigger();
        setLastError(t);
    }

    /*
     * Resumes the trigger for message receiving.
     */
    void resumeTrigger() {
        if (!consumersReady || consumerList.isEmpty()) {
            return;
        }
        int resumeCount = 0;
        synchronized(consumerLock) {
            Iterator<Consumer> it = consumerList.iterator();
            Consumer c;
            while (it.hasNext()) {
                c = it.next();
                // Only suspended consumers are resumed, and the log entry is written only when at
                // least one was resumed.
                if (c.isSuspended()) {
                    c.resumeConsumer();
                    resumeCount++;
                }
            }
        }
        if (resumeCount > 0) {
            JournalLogger.logDebug(69, 134, getName());
        }
    }

    void notifyThrottleChange() {
        synchronized(consumerLock) {
            if (isConsumerStarted()) {
                Iterator<Consumer> it = consumerList.iterator();
                while (it.hasNext()) {
                    Consumer c = it.next();
                    c.notifyThrottleChange();
                }
            }
        }
    }

    /*
     * Returns the trigger as IData. This function adds the following fields:
     * totalThrottledSessions, wseAlias, and aliasType.
     */
    @Override
    public IData getAsData() {
        // Get the data from NSJMSTrigger
        IData data = super.getAsData();

        IDataCursor dc = data.getCursor();
        // Without a "trigger" record the method returns null instead of partial data.
        if (!dc.first("trigger")) {
            return null;
        }
        IData localInfo = (IData) dc.getValue();
        dc.destroy();
        dc = localInfo.getCursor();

        // Add the WSE alias name if present.
        if (wseAliasName != null && wseAliasName.length() > 0) {
            dc.insertAfter(KEY_JMS_WSE_ALIAS, wseAliasName);
        }

        // Add the totalThrottledSessions
        int throttle = 0;
        if (isConsumerStarted()) {
            throttle = getTotalThrottledThreads();
        }
        dc.insertAfter(KEY_TOTAL_THROTTLED_SESSIONS, throttle);

        // Add the aliasType
        ConnectionAlias alias = null;
        try {
            alias = runtimeConfiguration.getConnectionAlias(getAliasName());
        } catch (JMSSubsystemException J) {}  // ignore

        // Every alias that is not a JNDI alias, including one that cannot be found, is reported as
        // "native".
        if (alias != null && alias instanceof JNDIConnectionAlias) {
            dc.insertAfter(KEY_JMS_CONNECTION_ALIAS_TYPE, "jndi");
        }
        else {
            dc.insertAfter(KEY_JMS_CONNECTION_ALIAS_TYPE, "native");
        }

        dc.destroy();

        return data;
    }

    /*
     * Sets fields in this object given an IData.
     */
    @Override
    public void setFromData(IData data) {
        super.setFromData(data);

        IDataCursor dc = data.getCursor();
        if (!dc.first("trigger")) {
            return;
        }
        IData localInfo = (IData) dc.getValue();
        dc.destroy();
        dc = localInfo.getCursor();

        wseAliasName = IDataUtil.getString(dc, KEY_JMS_WSE_ALIAS);

        dc.destroy();

        // Save the current node data.
        try {
            // A deep copy is kept as the disk image, so later changes to the caller's data do not
            // change the saved 'enabled' flag. If cloning fails, nodeData keeps its previous
            // value.
            nodeData = IDataUtil.deepClone(data);
        } catch (IOException ioe) {
            JournalLogger.logError(999, 134, "[JMSTrigger#setFromData] " + ioe);
        }
    }

    /*
     * Returns the 'enabled' setting of the saved node data.
     */
    private boolean isEnabledOnDisk() {
        synchronized(nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                JournalLogger.logError(999, 134, "[JMSTrigger#isEnabledOnDisk] nodedata not formatted properly.");
                return false;
            }
            IData localInfo = (IData) dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();

            boolean activeValue = IDataUtil.getBoolean(dc, "enabled");
            dc.destroy();
            return activeValue;
        }
    }

    /*
     * Sets the 'enabled' setting of the saved node data.
     */
    private void setEnabledOnDisk(boolean enabledValue) throws Exception {
        synchronized(nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR,
                                                new String[] {getName(), "[JMSTrigger#setEnabledOnDisk] nodedata not formatted correctly."});
            }
            IData localInfo = (IData) dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();
            IDataUtil.put(dc, "enabled", enabledValue);
            dc.destroy();
        }
    }

    /*
     * Update the disk state of this trigger. Helper function.
     */
    private void updateNode() {
        synchronized(nodeData) {
            if (wseAliasName != null && wseAliasName.length() > 0) {
                WSEndpointManagerFacade.updateJMSEndpointInfo(wseAliasName, nodeData);
            } else {
                // Update the node description in the package store.
                com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());
                PackageStore pkgStore = pkg.getStore();
                pkgStore.updateDescription(getNSName(), nodeData);
            }
        }
    }

    /*
     * Replaces the trigger data, saves it and registers the trigger again.
     */
    void updateTriggerData(IData namedTriggerData) {
        // The unregister, reload, save and register steps all run under the nodeData lock, so the
        // disk state is not read or written partway through.
        synchronized(nodeData) {
            unregister();
            setFromData(namedTriggerData);
            updateNode();
            register();
        }
    }


    // =========================================================================
    // MESSAGE HANDLING SUPPORT
    public MessageCoder getMessageCoder() {
        // Type 0 is the standard trigger; every other type uses the simple coder.
        if (jmsTriggerType == 0) {
            return new DefaultMessageCoder();
        } else {
            // Other trigger types use the simple message coder.
            return new SimpleMessageCoder();
        }
    }

    /*
     * The consumer calls this method with one or more received messages.
     * If it's a single message, the array length is 1, otherwise it's batch processing.
     * @param messages
     * @throws Exception
     */
    public void processMessage(JMSMessage[] messages) throws Exception {
        if (messages == null || messages.length < 1) {
            return;
        }

        // add callback to SOAP-JMS trigger
        if (getJmsTriggerType() == 1) {
            processSOAPMessage(messages);
        } else {
            if (getBatchSize() > 1) {
                processBatchOfMessages(messages);
            } else {
                if (joinType == 2) {
                    processSingleXORMessage(messages[0]);
                } else if (joinType == 1) {
                    processSingleANDMessage(messages[0]);
                } else {
                    processSingleMessage(messages[0]);
                }
            }
        }
    }

    /* Takes a JMSMessage and invokes the flow service associated with this trigger
     * Only one message is passed per invocation for SOAPJMS triggers.
     */
    private void processSOAPMessage(JMSMessage[] jmsMessages) throws Exception {
        // SOAP-JMS accepts exactly one message per call.
        if (jmsMessages.length > 1) {
            throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRIGGER_FAILED_NO_BATCH, getName());
        }
        Message message = jmsMessages[0].getMessage();
        if (message == null) {
            throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE, getName());
        }
        JMSMessageConsumer consumer = JMSMessageConsumer.getInstance();
        if (consumer == null) {
            throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRANSPORT_LISTENER_NOT_INIT, getName());
        } else {
            consumer.processMessage(message, this);
        }
    }

    /* Takes a JMSMessage and invokes the flow service associated with this trigger
     * Only one message is passed per invocation for Standard triggers.
     */
    private void processSingleMessage(JMSMessage message) throws Exception {
        NSName service = getService(message);

        // If no service name, log and return.
        if (service != null) {
            invokeService(service, createPipeline(message));
        } else {
            JournalLogger.logError(70, 134, getName(), message.getMsgID());
            return;
        }
    }

    /* Takes JMSMessages and invokes the flow service associated with this trigger
     * Batch processing is supported for JMS standard triggers.
     */
    private void processBatchOfMessages(JMSMessage[] messages) throws Exception {
        // In a batch, the service is chosen from the first message only, and every message in the
        // batch goes to that service.
        NSName service = getService(messages[0]);

        // If no service name, log and return.
        if (service != null) {
            invokeService(service, createPipeline(messages));
        } else {
            JournalLogger.logError(70, 134, getName());
            return;
        }
    }

    /** Process the message for a single trigger using the AND logic.
     *
     * @param message The incoming message returned by JMS provider.
     * @throws Exception
     */
    private void processSingleANDMessage(JMSMessage message) throws Exception {
        boolean invokeSvc = false;
        boolean updatedoc = false;
        boolean updatestate = false;
        Values docs = null;
        Values state = null;
        int status;
        // The key is the trigger name plus the message's activation ID. A null activation ID
        // throws before any join state is touched.
        String key = getTriggerStateKey(message);

        // The state is read, decided and written under one lock, so within this server two
        // messages of the same activation cannot both take the first-message branch.
        synchronized(andJoinLock) {
            state = JoinDBUtil.getTriggerState(key);

            status = -1;
            if (state != null) {
                status = state.getInt(STATE);
                if (status == 0) {
                    // Give whomever added the state record a chance to finish.
                    status = waitForStatusChange(key);
                }
            } else {
                state = createTriggerState();
                // Another writer may insert the same key first. In that case its status is read
                // back, and a status still at 0 means that writer has not finished yet.
                boolean isNew = JoinDBUtil.addTriggerState(key, null, state);
                status = JoinDBUtil.getTriggerState(key).getInt(STATE);
                if (status == 0 && !isNew) {
                    // Give whomever added the state record a chance to finish.
                    status = waitForStatusChange(key);
                }
            }

            // Status 0 here means waitForStatusChange timed out, so this message takes over as the
            // first message.
            if (status == 0 || status == FINISH_STATE) {
                // We're the first message!
                state = createTriggerState();
                state.put(STATE, PENDING_STATE);
                state.put(message.getType(), message.getMsgID());
                state.put(VIRTUALDOCUMENT, "");
                docs = new Values();
                docs.put(message.getType(), message.getValues());
                updatedoc = true;
                updatestate = true;
            } else if (status == PROCESSING_STATE) {
                String vdocid = state.getString(VIRTUALDOCUMENT);
                // Only the message whose ID is recorded in the virtual document can finish a
                // PROCESSING join. This covers a redelivery of the message that started
                // processing.
                if (vdocid != null && vdocid.equals(message.getMsgID())) {
                    // The doc ID matches; invoke if this message completes the join.
                    docs = JoinDBUtil.getTriggerDoc(key);
                    if (docs != null) {
                        int l = lastDoc(docs);
                        if (l == 1) invokeSvc = true;
                    }
                    JournalLogger.logDebug(3, 106, "AND", key);
                } else {
                    // Some other message is being completed
                    JournalLogger.logDebug(6, 106, key, message.getType());
                }
            } else if (status == PENDING_STATE) {
                if (!isTriggerTimedOut(state)) {
                    docs = JoinDBUtil.getTriggerDoc(key);
                    boolean gotdoc = false;
                    if (docs != null) {
                        // A message type already stored is a duplicate and is only logged.
                        gotdoc = docs.get(message.getType()) == null ? false : true;
                    }
                    // lastDoc counts the destinations still missing a message. With more than one
                    // missing, this message is stored and the join keeps waiting.
                    if (docs != null && lastDoc(docs) > 1) {
                        if (!gotdoc) {
                            docs.put(message.getType(), message.getValues());
                            state.put(message.getType(), message.getMsgID());
                            updatedoc = true;
                            updatestate = true;
                        } else {
                            JournalLogger.logDebug(4, 106, message.getType(), key);
                        }
                    } else {
                        // At most one destination is missing, so this message completes the join.
                        if (!gotdoc) {
                            // If the doc is not yet in the table, give the 'first message' message
                            // a chance to get it in there.
                            if (docs == null) {
                                // Polls every 100 ms for up to 2 seconds for the stored docs. If
                                // they never appear, docs stays null and is passed to
                                // createJoinPipeline as it is.
                                long currentTime = System.currentTimeMillis();
                                long finalTime = currentTime + 2000;
                                while (currentTime < finalTime) {
                                    Thread.sleep(100);
                                    docs = JoinDBUtil.getTriggerDoc(key);
                                    if (docs != null) {
                                        break;
                                    }
                                    currentTime = System.currentTimeMillis();
                                }
                            }
                            state.put(VIRTUALDOCUMENT, message.getMsgID());
                            state.put(STATE, PROCESSING_STATE);
                            invokeSvc = true;
                        } else {
                            JournalLogger.logDebug(4, 106, message.getType(), key);
                        }
                    }
                } else {
                    JournalLogger.logDebug(10, 106, new String[] { message.getActivationID(), getName() } );
                    // Timed out: start a new join with this message
                    state = createTriggerState();
                    state.put(STATE, PENDING_STATE);
                    state.put(message.getType(), message.getMsgID());
                    state.put(VIRTUALDOCUMENT, "");
                    docs = new Values();
                    docs.put(message.getType(), message.getValues());
                    JoinDBUtil.deleteTriggerDoc(key);
                    updatedoc = true;
                    updatestate = true;
                }
            } else if (status == COMPLETE_STATE) {
                if (!isTriggerTimedOut(state)) {
                    // The join is complete and not timed out; the message is ignored
                    JournalLogger.logDebug(7, 106, key, message.getType());
                } else {
                    // Timed out: start a new join with this message as the first message
                    JournalLogger.logDebug(10, 106, new String[] { message.getActivationID(), getName() } );
                    state = createTriggerState();
                    state.put(STATE, PENDING_STATE);
                    state.put(message.getType(), message.getMsgID());
                    state.put(VIRTUALDOCUMENT, "");
                    docs = new Values();
                    docs.put(message.getType(), message.getValues());

                    JoinDBUtil.deleteTriggerDoc(key);
                    updatedoc = true;
                    updatestate = true;
                }
            }

            // The PROCESSING state must be written before the lock is released, so that later
            // messages of the activation are ignored while the service runs.
            if (invokeSvc || updatestate) {
                // If we're invoking the service, we need to get this state update into the table
                JoinDBUtil.putTriggerState(key, message.getType(), state);
            }
            if (updatedoc) {
                JoinDBUtil.putTriggerDoc(key, message.getType(), docs);
            }
        }

        // The service runs outside andJoinLock, so a slow service does not block other joins.
        if (invokeSvc) {
            NSName service = getService(message);
            // If no service name, log it.
            if (service == null) {
                JournalLogger.logError(70, 134, getName(), message.getMsgID());
            }

            IData inputs = createJoinPipeline(docs, message);
            // A null service is logged and then still passed on, and invokeService fails on it.
            invokeService(service, inputs);

            // Remove the joined docs and mark the join finished
            JoinDBUtil.deleteTriggerDoc(key);
            // FINISH_STATE is written only if the record still exists, so that a deleted record is
            // not created again.
            if (JoinDBUtil.triggerStateExists(key)) {
                setStateFinished(key);
            }
        }
    }

    /*
     * Give the JMS Message that started the join processing some time to
     * finish setting up the join state.
     */
    private int waitForStatusChange(String key) throws SQLException {
        int status = 0;
        long currentTime = System.currentTimeMillis();
        long finalTime = currentTime + 3000;
        // Polls every 100 ms for up to 3 seconds for the first writer to move the state off 0. It
        // returns 0 if that never happens. A null record at this point would throw.
        while (currentTime < finalTime) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}

            status = JoinDBUtil.getTriggerState(key).getInt(STATE);
            if (status != 0) {
                break;
            }
            currentTime = System.currentTimeMillis();
        }
        return status;
    }

    /** Process the message for a single trigger using the XOR logic.
     * This method passes the first message that it receives. All subsequent
     * messages will be ignored until either specified join timeout or
     * restart, whichever comes first.
     *
     * @param message The incoming message returned by JMS provider.
     * @throws Exception
     */
    private void processSingleXORMessage(JMSMessage message) throws Exception {
        boolean invokeSvc = false;
        Values state = null;
        String key = getTriggerStateKey(message);

        // Unlike the AND join, the XOR path takes no lock, so two messages can both read a new
        // record and both invoke the service.
        try {
            state = JoinDBUtil.getTriggerState(key);

            if (state == null) {
                state = createTriggerState();
                JoinDBUtil.insertTriggerState(key, null, state);
            }
        } catch (Exception e) {
            throw e;
        }
        int status = state.getInt(STATE);
        // The first message of an activation is invoked at once. All later messages are dropped
        // until the timeout.
        if (status == 0 || status == FINISH_STATE) {
            // In XOR process the first message always
            state = createTriggerState();
            state.put(STATE, PROCESSING_STATE);
            state.put(VIRTUALDOCUMENT, message.getMsgID());
            invokeSvc = true;
        } else if (status == PROCESSING_STATE) {
            String vdocid = state.getString(VIRTUALDOCUMENT);
            if (vdocid != null && vdocid.equals(message.getMsgID())) {
                JournalLogger.logDebug(3, 106, "XOR", key);
                invokeSvc = true;
            } else {
                JournalLogger.logDebug(8, 106, key, message.getType());
            }
       } else if (status == PENDING_STATE) {
            if (isTriggerTimedOut(state)) {
                String activationKey = message.getActivationID();
                String triggerName = getNSName().getFullName();
                JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });

                // New join period
                state = createTriggerState();
                state.put(STATE, PROCESSING_STATE);
                state.put(message.getType(), message.getMsgID());
                state.put(VIRTUALDOCUMENT, message.getMsgID());
                JoinDBUtil.deleteTriggerDoc(key);
                invokeSvc = true;
            }
        } else if (status == COMPLETE_STATE) {
            if (!isTriggerTimedOut(state)) {
                JournalLogger.logDebug(5, 106, key, message.getType());
            } else {
                String activationKey = message.getActivationID();
                String triggerName = getNSName().getFullName();
                JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });

                // New join period
                state = createTriggerState();
                state.put(STATE, PROCESSING_STATE);
                state.put(message.getType(), message.getMsgID());
                state.put(VIRTUALDOCUMENT, message.getMsgID());

                JoinDBUtil.deleteTriggerDoc(key);
                invokeSvc = true;
            }
        }

        if (invokeSvc) {
            NSName service = getService(message);
            // If no service name, log it.
            if (service == null) {
                JournalLogger.logError(70, 134, getName(), message.getMsgID());
            }

            // Write the trigger state to the join DB. Covers both a new join
            // and a timed out join.
            JoinDBUtil.putTriggerState(key, message.getType(), state);

            IData inputs = createPipeline(message);

            invokeService(service, inputs);
            // Remove the join doc; the state is not set back to pristine.
            JoinDBUtil.deleteTriggerDoc(key);

            // Update trigger state
            state = JoinDBUtil.getTriggerState(key);
            // After the service runs, the state becomes COMPLETE, not FINISH, so messages are
            // ignored until the join timeout.
            if (state!=null) {
                state.put(STATE, COMPLETE_STATE);
                JoinDBUtil.putTriggerState(key, message.getType(), state);
            }
        }
    }

    /** Counts the number of destinations without a message. The trigger is fired when all destinations have a message.
      */
    private int lastDoc(Values doc) throws Exception {
        ArrayList<JMSDestinationFilterPair> destinations = getDestinationFilterPairs();
        int remaining = destinations.size();
        for (int i=0; i<destinations.size(); i++) {
            Object id = null;
            try {
                // Stored docs are keyed by destination index as "JMS:<index>". A failed lookup
                // counts that destination as missing.
                id = doc.get("JMS:"+i);
            } catch (Exception e) {}
            if (id != null) remaining--;
        }
        return remaining;
    }

    /** Create batch pipeline for batch processing.
     * The pipeline includes an IData array of the messages called JMSMessage.
     * @param messages
     * @return the service inputs
     */
    private IData createPipeline(JMSMessage[] messages) {
        IData [] messageDataAry = new IData[messages.length];
        for (int i = 0; i < messages.length; ++i) {
            messageDataAry[i] = messages[i].getIData();
        }
        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();
        inputsCr.insertAfter("JMSMessage", messageDataAry);
        inputsCr.destroy();

        return inputs;
    }

    /** Create a pipeline for a join, in the message destination order,
     * taking the stored docs and the current message.
     *
     * @param docs
     * @param msg
     * @return the service inputs
     */
    private IData createJoinPipeline(Values docs, JMSMessage msg) {
        // Slots follow destination order. The current message fills its own slot directly, and a
        // destination with no stored doc leaves a null in the array.
        int count = getDestinationFilterPairsCount();
        IData[] messageDataAry = new IData[count];
        for (int i = 0; i < count; i++) {
            if (msg.getType().equals("JMS:" + i)) {
                messageDataAry[i] = msg.getIData(); // already an IData, can just use it
            } else {
                Values val = (docs == null) ? null : docs.getValues("JMS:" + i);
                if (val != null) {
                    IData valData = val.getIData();
                    IDataCursor valCur = valData.getCursor();
                    // Stored docs keep the message content under "data", unlike the live message,
                    // which is used as a whole.
                    IData data = IDataUtil.getIData(valCur, "data");
                    valCur.destroy();
                    messageDataAry[i] = data;
                }
            }
        }

        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();
        inputsCr.insertAfter("JMSMessage", messageDataAry);
        inputsCr.destroy();

        return inputs;
    }

    /** Create a pipeline using messages as a pipeline element.
     *
     * @return An IData which includes the service inputs.
     */
    private IData createPipeline(JMSMessage message) {
        return message.getIDataContainer();
    }

    /** Sets the state of a join request to FINISHED.
     *
     * @param key - The identifying key for the join activation
     * @throws Exception
     */
    private void setStateFinished (String key) throws Exception {
        Values state = createTriggerState();
        state.put(STATE, FINISH_STATE);
        JoinDBUtil.putTriggerState(key, null, state);
    }

    /** Calls a service.
     *
     * @param svc - The service to be invoked.
     * @param inputs - The arguments for the service invoke.
     * @throws Exception
     */
    private void invokeService(NSName svc, IData inputs) throws Exception {
        InvokeManager invokeManager = InvokeManager.getDefault();
        BaseService bsvc = Namespace.getService(svc);
        // An unknown service throws before the invoke manager is checked.
        if (bsvc == null) throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        if (invokeManager != null) {
            AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(this, bsvc);
            invokeManager.invoke(svc, inputs, art);
        } else {
            throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR,
                    new String[] {getName(), "[JMSTrigger#invokeService] can't get a reference to the InvokeManager."});
        }
    }

    public Object deepClone() {
        JMSTrigger newTrigger = null;
        try {
            IData data = getAsData();
            // Any failure gives a null clone instead of an exception.
            newTrigger = (JMSTrigger) PackageManager.createNode((com.wm.app.b2b.server.Package) getPackage(), getNSName(), Values.use(data));
        } catch (Exception e) { }
        return newTrigger;
    }

    public void destroy() {
        // Message history rows for this trigger are removed only when in-doubt detection uses
        // history. Errors are ignored.
        if (getInDoubtDetection() && getResolveWithHistory()) {
            try {
                MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
                jdbcHandler.deleteUUID(getUniqueId(), null);
            } catch (Exception e) {}
        }
    }

    public void setValues(Values values) {
        if (values != null) {
            setFromData(values.getIData());
        }
    }

    public synchronized void setNodeData(IData data) {
        if (data != null) {
            nodeData = data;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JMSTrigger trigger = (JMSTrigger) o;

        // Names are compared by reference, while hashCode uses the full name string. Two triggers
        // with equal but separate NSName objects have the same hash but are not equal.
        return (getNSName() == trigger.getNSName());
    }

    @Override
    public int hashCode() {
        return getNSName().getFullName().hashCode();
    }

    @Override
    public boolean nodeChanged(NSName oldName, NSName newName) {
        boolean changed = super.nodeChanged(oldName, newName);

        // A renamed node is unregistered and registered again under its new name.
        if (changed) {
            unregister();
            register();
        }

        return changed;
    }

    // =========================================================================
    // HELPER METHODS
    private String getTriggerStateKey(JMSMessage msg) throws Exception {
        // The trigger name + activation ID must be unique
        if (msg.getActivationID() == null) {
            JournalLogger.logDebug(9, 106, msg.getType());

            throw new CommException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.JOIN_NULL_ACTIVATION, "", msg.getType());
        }

        return getName() + ":" + msg.getActivationID();
    }

    // Helper to create a new trigger_state record, including the current join timeout.
    private Values createTriggerState() {
        Values state = new Values();
        // A new record starts at status 0, meaning not set up yet; waiting writers poll for it to
        // change.
        state.put(STATE, 0);
        state.put(NAME, getName());
        state.put(TIMESTAMP, System.currentTimeMillis());
        state.put(TIMEOUT, getJoinTimeout());
        state.put(SERVERID, AuditLogManager.getAuditServerId());
        return state;
    }

    // Simple method call to check timeout validity
    private boolean isTriggerTimedOut(Values state) {
        long to = state.getLong(TIMEOUT);
        // A join timeout of -1 means the join never times out.
        if (to == -1) return false;

        long stime = state.getLong(TIMESTAMP);
        // The join has timed out once the current time reaches the creation time plus the timeout.
        // For example, created at 1000 with a timeout of 500, it is timed out from 1500 on.
        long ttl = (System.currentTimeMillis() - (stime + to));
        return (ttl >= 0);
    }

    public void validate() throws JMSSubsystemException {
        // A disabled trigger is not checked, so invalid settings are only reported when the
        // trigger is enabled.
        if (!enabled) {
            return;
        }

        if (jmsTriggerType == 1) {
            if (batchSize > 1) {
                throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRIGGER_NO_BATCH);
            }
        } else if (getName().startsWith("wm.namespace.ws:")) {
            throw new JMSSubsystemException(JMSBundle.WSE_TRIGGER_MUST_BE_SOAPJMS);
        }
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_TRIGGER_PARAMETER, "aliasName");
        }

        // make sure values are valid
        if (acknowledgeMode != 3 &&
            acknowledgeMode != 1 &&
            acknowledgeMode != 2) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {"acknowledgeMode", String.valueOf(acknowledgeMode)});
        }
        if (batchSize < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"batchSize", "0"});
        }
        if (joinTimeout < -1) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"joinTimeout", "-1"});
        }
        if (joinType != 1 && joinType != 3 && joinType != 2) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {"joinType", String.valueOf(joinType)});
        }

        if (maxConcurrentThreads < 1) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"maxConcurrentThreads", "1"});
        }
        if (connectionCount < 1 || connectionCount > MAX_CONNECTION_COUNT) {
            throw new JMSSubsystemException(JMSBundle.INVALID_CONNECTION_COUNT, String.valueOf(MAX_CONNECTION_COUNT));
        }
        // Every connection needs at least one thread, so there must be at least as many threads as
        // connections.
        if (maxConcurrentThreads < connectionCount) {
            throw new JMSSubsystemException(JMSBundle.MAX_THREADS_LT_CONNECTION_COUNT);
        }
        if (deliveryMax < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"deliveryMax", "0"});
        }
        if (redeliveryDelay < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"redeliveryDelay", "0"});
        }
        if (redeliveryFailureAction != 1 && redeliveryFailureAction != 0) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {"redeliveryFailureAction", String.valueOf(redeliveryFailureAction)});
        }
        if (resolutionHistoryTTL < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"resolutionHistoryTTL", "0"});
        }
        if (resolverSvcName != null) {
            if (Namespace.getService(resolverSvcName) == null) {
                throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_SERVICE_NAME, new String[] {"resolverSvcName", resolverSvcName.toString()});
            }
        }
        if (resolutionHistoryTTL < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"resolutionHistoryTTL", "0"});
        } else if (resourceMonitoringSvcName != null) {
            if (Namespace.getService(resourceMonitoringSvcName) == null) {
                throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_SERVICE_NAME, new String[] {"resourceMonitoringSvcName", resourceMonitoringSvcName.toString()});
            }
        }

        ConnectionAlias alias = runtimeConfiguration.getConnectionAlias(getAliasName());
        // Transacted aliases cannot be used with XOR or AND joins.
        if (alias.isTransacted() && (joinType == 2 || joinType == 1)) {
            throw new JMSSubsystemException(JMSBundle.TX_AND_JOIN_NOT_SUPPORTED);
        }

        validateDestinations();

        if (jmsTriggerType == 0) {
            validateRoutingRules();
        }
    }

    private void validateDestinations() throws JMSSubsystemException {
        ArrayList<String> destinationsWoFilters = new ArrayList<String>();
        // At least one destinationFilterPair should be defined
        if (destinationFilterPairs == null || destinationFilterPairs.size() < 1 ||
            destinationFilterPairs.get(0).getDestinationName() == null ||
            destinationFilterPairs.get(0).getDestinationName().length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION);
        }

        // Make sure each destinationFilterPair in array is valid
        for (int i=0;i<destinationFilterPairs.size(); i++) {
            String destinationName = destinationFilterPairs.get(i).getDestinationName();
            int destinationType    = destinationFilterPairs.get(i).getDestinationType();
            String messageSelector = destinationFilterPairs.get(i).getMesageSelector();
            String durableSubName  = destinationFilterPairs.get(i).getDurableSubscriberName();

            if ( destinationName == null || destinationName.length() < 1) {
                throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION_NAME);
            }

            // Check if filter is needed for destination.  if a filter is not specified for
            // every destination, then duplicate destinations is not allowed.
            if ( messageSelector == null || messageSelector.length() < 1) {
                if (destinationsWoFilters.contains(destinationName)) {
                     throw new JMSSubsystemException(JMSBundle.MISSING_MESSAGE_SELECTORS);
                }
                destinationsWoFilters.add(destinationName);
            }

            // Destination type 2 without a durable subscriber name cannot use more than one
            // connection.
            if (destinationType == 2 &&
                    ((durableSubName == null) || (durableSubName.length() < 1)) && (connectionCount > 1)) {
                throw new JMSSubsystemException(JMSBundle.CONNECTION_COUNT_NO_TOPICS);
            }
        }
    }

    private void validateRoutingRules() throws JMSSubsystemException {
        if (routingRules == null || routingRules.size() < 1 ||
            routingRules.get(0).getServiceName() == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE);
        }

        for (int i=0; i<routingRules.size(); i++) {
            NSName serviceName = routingRules.get(i).getServiceName();
            Filter filter = routingRules.get(i).getFilter();

            if (serviceName == null) {
                throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE_SERVICE);
            }

            BaseService baseService = Namespace.getService(serviceName);
            // Specification services cannot be invoked, so they are rejected as routing targets.
            if ((baseService == null) || (baseService instanceof SpecService)) {
                throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE_SERVICE);
            }

            // Every rule except the last needs a filter. A rule with no filter matches everything,
            // so any rule after it could never be reached.
            if ((i+1) != routingRules.size()) {
                if ((filter == null) || (filter.getSource() == null) || (filter.getSource().length() < 1)) {
                    throw new JMSSubsystemException(JMSBundle.UNREACHABLE_ROUTING_RULE, serviceName.getFullName());
                }
            }
        }
    }

    public boolean shouldForceWSDReload(JMSTrigger newTrigger) {
        // Only SOAP-JMS triggers can force a WSD reload. A change of alias name, or a null alias
        // name, forces one.
        if (newTrigger != null && newTrigger.getJmsTriggerType() == 1) {
            // check if connection alias name is changed
            if (aliasName == null) return true;

            if (!aliasName.equals(newTrigger.getAliasName())) return true;

            // check if destination with index 0 is different
            String thisDestination = null;
            String newDestination = null;

            ArrayList<JMSDestinationFilterPair> thisPair = getDestinationFilterPairs();
            if (thisPair != null && !thisPair.isEmpty()) {
                thisDestination = thisPair.get(0).getDestinationName();
            }

            ArrayList<JMSDestinationFilterPair> newPair = newTrigger.getDestinationFilterPairs();
            if (newPair != null && !newPair.isEmpty()) {
                newDestination = newPair.get(0).getDestinationName();
            }

            // Only a change in the first destination counts. A new trigger with no destinations
            // does not force a reload.
            if (newDestination != null && !newDestination.equals(thisDestination)) {
                return true;
            }

            return false;
        }

        return false;
    }
}
