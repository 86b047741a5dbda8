package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinManager;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TriggerManager
 */

public class TriggerManager
{
    private static final boolean _debug = false;

    public static final String DEFAULT_TRIGGER_USER = "Administrator";


    public static final int NOT_STARTED = 0;

    public static final int INIT = 1;

    public static final int STARTED = 2;

    public static final int SHUTDOWN = 3;

    /**
     * Only one instance of the TriggerManager in the Integration Server.
     */
    private static TriggerManager Singleton = null;

    /**
     * Hashtable of Trigger objects, keyed by their name.
     */
    protected ConcurrentHashMap triggers = new ConcurrentHashMap(13);

    /**
     * hashtable of Lists of triggers, keyed by the message type.
     */
    protected HashMap messageMap = new HashMap(13);

    /**
     * Collection of all inbound TriggerOutputDispatchers of all protocols
     */
    private Vector _triggerOutputDispatchers = new Vector();

    /**
     * Collection of all inbound Dispatchers of all protocols
     */
    private Vector _inboundDispatchers = new Vector();

    /**
     * Flag to indicate whether or not inbound queuing is on.
     */


    private static boolean _isInboundQueuingOn = Configurator.isInboundQueuingOn();

    /**
     * User to be used to process all trigger services.
     */
    private static User _triggerUser = null;

    /**
     * Track the state of the TriggerManager. Initial state is NOT_STARTED.
     */
    private int _state = NOT_STARTED;

    /**
     * Connection alias state observer
     */
    private ConnectionAliasObserver _aliasObserver;

    private static final String TRIGGER_THREAD_POOL_THROTTLE_PROPERTY = "watt.server.messaging.trigger.threadPoolThrottle";
    private static final int TRIGGER_THREAD_POOL_THROTTLE_DEFAULT = 100;
    private int _threadPoolThrottle;

    /** Developer preference to allow duplicate detection for DES alias */
    private static final boolean ALLOW_DES_DUP_DETECTION = Config.getBooleanProperty(false,
                        "watt.beta.server.messaging.des.allowDuplicateDetection");

    // Settings for suspending triggers on audit errors.
    private static final String ERROR = "Error";
    private static final String ERROR_PIPELINE_ENABLED = "ErrorPipelineEnabled";
    private static final String NEVER = "Never";
    private static boolean checkError = false;
    private static boolean checkPipeline = false;
    private static volatile boolean exceptionsLoaded = false;
    private static final ArrayList suspendingExceptions = new ArrayList();

    // Initialize and start exception list loader
    static {
    	// The setting defaults to ErrorPipelineEnabled; "Never" leaves both checkError and
    	// checkPipeline false, so isSuspensionRequired always returns false. Any value other than
    	// the three names also leaves both off.
    	String when = Config.getProperty(ERROR_PIPELINE_ENABLED,
        		"watt.server.trigger.suspendOnAuditErrorWhen");

        if(!NEVER.equalsIgnoreCase(when)) {
        	if(ERROR.equalsIgnoreCase(when))
        		checkError = true;
        	else if(ERROR_PIPELINE_ENABLED.equalsIgnoreCase(when))
        		checkPipeline = true;
        }

        // The default is java.lang.Exception, so unless configured, any exception that passes the
        // audit check suspends the trigger. An empty value yields an empty list, and then no
        // exception ever matches.
        String expTypes = Config.getProperty(
        		"java.lang.Exception",
                "watt.server.trigger.suspendOnExceptionTypesOnAuditError");
        if (expTypes.length() > 0) {
        	// Tokens are trimmed, so "a, b" stores "b" without a leading space.
        	StringTokenizer tokenizer = new StringTokenizer(expTypes, ",");
        	String token = null;
        	while (tokenizer.hasMoreTokens()) {
        		token = tokenizer.nextToken().trim();
        		suspendingExceptions.add(token);
        	}
        }

        // The configured exception names are resolved into classes by a separate thread
        // once the server has started; isSuspensionRequired waits until this is done.
        new Thread(new Runnable() {
        	public void run() {
        		Server.waitForStartup();
        		for (int i = 0; i < suspendingExceptions.size(); i++) {
        			if (suspendingExceptions.get(i) instanceof String) {
        				try {
        					String clzName = (String) suspendingExceptions.get(i);
        					// The String entry is replaced in place by its Class, so the list
        					// holds Strings until this thread finishes and exceptionsLoaded is set
        					// only after every entry has been tried.
        					suspendingExceptions.set(i, Class.forName(
        							clzName, true,
        							ServerClassLoader.getCurrent()));
        				} catch (ClassNotFoundException cle) {
        					// A name that cannot be loaded is logged and left in the list as a
        					// String.
        					Server.logError(cle);
        				}
        			}
        		}
        		// Set last and volatile, so a reader that sees true also sees every Class written
        		// into the list above.
        		exceptionsLoaded = true;
        	}
        }, "User Configured Exception Loader").start();
    }

    /**
     * Collects the trigger output and inbound dispatchers of all dispatcher managers.
     * @throws CommException
     */

    private TriggerManager()
        throws CommException
    {
        // get all TriggerOutputDisptachers for all protocols
        Enumeration e = DispatcherManager.list();
        while( e.hasMoreElements() )
        {
            IDispatcherManager dm;
            dm = (IDispatcherManager) e.nextElement();
            Enumeration de = dm.getTriggerOutputDispatchers();
            while( de.hasMoreElements() )
            {
                _triggerOutputDispatchers.add(de.nextElement());
            }

            Enumeration id = dm.getInboundDispatchers();
            while( id.hasMoreElements() )
            {
                _inboundDispatchers.add(id.nextElement());
            }
        }

        _aliasObserver = new ConnectionAliasObserver();

        _threadPoolThrottle = Config.getIntProperty(TRIGGER_THREAD_POOL_THROTTLE_DEFAULT, TRIGGER_THREAD_POOL_THROTTLE_PROPERTY);
    }

    /**
     * Return the single TriggerManager instance for this process.
     * @return the singleton instance for the TriggerManager
     */
    public static TriggerManager getDefault()
    {
        // Returns null until init() has run; start() dereferences Singleton without checking for
        // it, shutDown() checks.
        return Singleton;
    }

    /**
     * Initialize the TriggerManager
     * @throws CommException
     */
    public static synchronized void init()
        throws CommException
    {
        // Repeated calls keep the first instance but re-read the trigger user and reinitialize the
        // condition factory each time.
        if ( Singleton == null )
        {
            Singleton = new TriggerManager();
        }

        String executeUser;

        try
        {
            IData processingProps = Configurator.getProcessorProps();

            executeUser = null;

            if (processingProps != null)
            {
                IDataCursor cr = processingProps.getCursor();
                // When the processor properties have no TRIGGERUSER entry, the default user is
                // used.
                executeUser = IDataUtil.getString( cr, "TRIGGERUSER" );
            }

            // see if we have a user name

            if (executeUser == null)
            {
                executeUser = DEFAULT_TRIGGER_USER;
            }

            // ask UserManager to find it for us, and if we succeed, keep a reference to the user
            _triggerUser = UserManager.getUser(executeUser);

            ConditionFactory.initialize();

            Singleton._state = INIT;
        }
        catch (Exception e)
        {
            // Any failure, including one from the user lookup or the condition factory, is
            // wrapped, and the state then stays at its previous value.
            throw new CommException(e);
        }
    }

    /**
     * Method to signal trigger manager that server is about to startup
     *
     * Subscribes the Broker/local triggers, starts their message stores and starts all dispatchers.
     */
    public static void start()
        throws CommException
    {
        // Triggers that failed earlier because their publishable document type was missing are
        // registered again first, so they join the subscription pass below.
        Singleton.reregisterAssociatedTriggers(Trigger.ErrorType.PDT_DOES_NOT_EXIST);
        try
        {
            // STARTED is set before subscribing because buildDocumentSubscriptions and
            // startMessageStores receive this state.
            Singleton._state = STARTED;

            // Subscribe and start the message stores of all Broker/local triggers
            Collection coll = Singleton.triggers.values();
            if ( coll != null )
            {
                Iterator it = coll.iterator();
                while ( it.hasNext() )
                {
                    Trigger t =(Trigger)it.next();
                    // Only Broker/local triggers use message stores here; UM and DES triggers are
                    // started through their aliases.
                    if ( t.isBrokerLocalTrigger() ) // do not persist Webm messaging trigger
                    {
                        ProcessingState state = t.getProcessingState();
                        ICondition[] conditions = t.getConditions();
                        if ((conditions != null) && (conditions.length != 0))
                        {
                            if (state.isDeliveryEnabled() && state.isExecuteEnabled())
                            {
                                // A subscription failure is ignored so one trigger with a missing
                                // document type does not stop the rest; the message stores are
                                // still started.
                                try
                                {
                                    // create subscription.
                                    TriggerBuilder.buildDocumentSubscriptions(t, Singleton._state, Singleton.messageMap);
                                }
                                catch (Exception e)
                                {
                                    // subscription should be for an event type and if the associated PD is not present.
                                    // we can have a trigger with the missing PD here
                                    // that being the case we will just continue
                                }
                                try
                                {
                                    // start the trigger's message stores
                                    state.startMessageStores(Singleton._state);
                                }
                                catch (CommException e)
                                {
                                }
                            }
                        }
                    }
                } // end trigger iteration
            }

            // Copy records from MessageStore to Queue for all triggers
            if( Configurator.isExactlyOnceSupported() )
                MigrationPersistenceManager.copyToQueues();

            // start all trigger's input queue for all protocols otherwise trigger won't process
            Enumeration e = DispatcherManager.list();
            // The inbound and output dispatchers collected in the constructor are started once for
            // every dispatcher manager listed, not once per manager, so with several managers
            // start() is called on each dispatcher repeatedly.
            while( e.hasMoreElements() )
            {
                IDispatcherManager dm;
                dm = (IDispatcherManager) e.nextElement();
                JournalLogger.logDebugPlus(4, 998, 153, "[TriggerManager001] TriggerManager starting inboundDispatchers");
                Enumeration id = Singleton._inboundDispatchers.elements();
                while(id.hasMoreElements())
                {
                    IInboundDispatcher iin = (IInboundDispatcher)id.nextElement();
                    JournalLogger.logDebugPlus(4, 998, 153, "[TriggerManager002] TriggerManager starting InboundBrokerDocDispatcher: " + iin);
                    iin.start();
                }
                Enumeration te = Singleton._triggerOutputDispatchers.elements();
                while(te.hasMoreElements())
                {
                    ITriggerOutputDispatcher itod = (ITriggerOutputDispatcher)te.nextElement();
                    JournalLogger.logDebugPlus(4, 998, 153, "[TriggerManager003] TriggerManager starting InboundBrokerDocDispatcher: " + itod);
                    itod.start();
                }
            }
            // Pick up any latches for messages that arrived while we were processing the triggers above.
            postAllLatches();
            // end all trigger input queue for all protocols
        }
        catch (Exception e)
        {
            // Every failure after the state change is only logged, so the state stays STARTED even
            // if some dispatchers never started.
            AuditLogManager.errorLog(e);
        }
    }

    /**
     * Shutdown the TriggerManager. Done during shutdown of
     * Server.
     * @throws CommException
     */
    public static void shutDown()
        throws CommException
    {
        if ( Singleton != null )
        {
            // Output dispatchers are stopped before inbound ones.
            Enumeration e = Singleton._triggerOutputDispatchers.elements();
            while( e.hasMoreElements() )
            {
                ITriggerOutputDispatcher tod = (ITriggerOutputDispatcher)e.nextElement();
                tod.stop();
            }

            // stop all input queue for all protocols
            Enumeration f = Singleton._inboundDispatchers.elements();
            while( f.hasMoreElements() )
            {
                IInboundDispatcher id = (IInboundDispatcher)f.nextElement();
                id.stop();
            }
        }

        // Let all dispatcher threads, waiting for latches, terminate.
        postAllLatches();
        PersistenceManager.shutDownTriggerStores();

        if ( Singleton != null )
            Singleton._state = SHUTDOWN;
    }

    /**
     * Register a trigger to be used for routing documents of particular types.
     * @param  trigger the Trigger to add to the TriggerManager.
     */
    public synchronized void registerTrigger( Trigger trigger )
    {
        try
        {
            ConnectionAlias alias;
            if ( trigger == null )
            {
                return;
            }

            alias = null;
            try {
            	// The alias comes from the document types of the conditions; it must be resolved
            	// before the trigger goes into the table so UM/DES observers can find it.
            	alias = findConnectionAlias(trigger);
            	trigger.setConnectionAlias(alias);
            	if (alias != null) {
            		// The observer starts or stops the UM/DES triggers of this alias when its
            		// runtime state changes.
            		alias.addObserver(_aliasObserver);
            		alias.setTriggerDependency(true);
            	}
            } catch (InvalidDocumentException ide) {
            	// The trigger is still put into the table with its error type so
            	// reregisterAssociatedTriggers can find it and retry it once the document type or
            	// alias appears; the rethrown exception is caught by the outer handler and only
            	// logged.
            	trigger.setLastError(ide, Trigger.ErrorType.PDT_DOES_NOT_EXIST);
            	triggers.put(trigger.getNSName(), trigger);
            	throw ide;
            } catch (MessagingSubsystemException e) {
            	trigger.setLastError(e, Trigger.ErrorType.ALIAS_DOES_NOT_EXIST);
            	triggers.put(trigger.getNSName(), trigger);
            	throw e;
            }

            String aliasName = ((alias==null) ? "null" : alias.getName());
            JournalLogger.logDebugPlus(4, 998, 153, "[TriggerManager004] TriggerManager registering trigger "+trigger.getName() + " with alias " + aliasName);

            // update the hashtable.
            triggers.put( trigger.getNSName(), trigger );

            ProcessingState state = trigger.getProcessingState();
            ICondition[] conditions = trigger.getConditions();

            // Triggers with no conditions are tracked but never subscribed and get no stores.
            if ((conditions == null) || (conditions.length == 0))
            {
                // just register the trigger in the table and exit.
                // no processing is needed
                return;
            }

            // A disabled trigger is kept in the table only; subscriptions and stores are built
            // when it is registered again while enabled.
            if ((state.isDeliveryEnabled() == false) ||
                (state.isExecuteEnabled() == false))
            {
                // no need to do any processing if all relevant processing state flags are off
                // we need to update other data structures only when we have the proper state
                return;
            }

            try {
            	// Validation runs only for enabled triggers that have conditions; a failure
            	// records INVALID and is logged by the outer handler.
            	validateTrigger(trigger);
            } catch(ServiceException ex) {
            	trigger.setLastError(ex, Trigger.ErrorType.INVALID);
            	throw ex;
            }

            TriggerBuilder builder = new TriggerBuilder(trigger);

            // UM and DES triggers receive messages through their alias with the shared controlled
            // thread pool; only Broker and local triggers use the message stores built below.
            if (alias != null && (alias.getType().equals(ConnectionAlias.TYPE.UM)))
            {
                try
                {
                    // build the trigger control-level objects
                    builder.buildControlObjects();
                    // get the ControlledTriggerSvcThreadPool instance
                    ControlledTriggerSvcThreadPool threadPool;
                    threadPool = ControlledTriggerSvcThreadPool.getInstance();
                    // Start UM Trigger
                    trigger.startUMTrigger((UMConnectionAlias)alias,threadPool);
                }
                catch (CommException ce)
                {
                    AuditLogManager.errorLog(ce);
                    JournalLogger.logError(55, 98, ce);
                    // If the trigger cannot start, delivery and execution are both turned off, so
                    // later re-registration passes that require execute enabled skip it.
                    trigger.setExecuteEnabled( false );
                    trigger.setDeliveryEnabled( false );
                }
                catch (ControlException ce)
                {
                    AuditLogManager.errorLog(ce);
                }
            } // end UM alias trigger
            else if (alias != null && (alias.getType().equals(ConnectionAlias.TYPE.DES)))
            {
                try
                {
                    // build the trigger control-level objects
                    builder.buildControlObjects();
                    // get the ControlledTriggerSvcThreadPool instance
                    ControlledTriggerSvcThreadPool threadPool;
                    threadPool = ControlledTriggerSvcThreadPool.getInstance();
                    // Start the DES Trigger
                    trigger.startDESTrigger((DESConnectionAlias)alias, threadPool);
                }
                catch (CommException ce)
                {
                    AuditLogManager.errorLog(ce);
                    JournalLogger.logError(55, 98, ce);
                    trigger.setExecuteEnabled( false );
                    trigger.setDeliveryEnabled( false );
                }
                catch (ControlException ce)
                {
                    AuditLogManager.errorLog(ce);
                }
            } // end DES alias trigger
            else
            { // we have a BROKER or LOCAL alias
                // Use the MessageStore to collect and process messages.
                // Build the MessageStore objects.
                builder.buildMessageStores( _isInboundQueuingOn );

                try
                {
                	// Only Broker aliases need the transport component; local triggers subscribe
                	// through messageMap alone.
                	if(alias != null && alias.getType().equals(ConnectionAlias.TYPE.BROKER)) {
                		// Build the TS TopicPair and Agent objects.
                		builder.buildTransportComponent();
                	}
                    // subscribe to the trigger's documents.
                    TriggerBuilder.buildDocumentSubscriptions(trigger,
                        _state, messageMap);
                }
                catch (CommException ce)
                {
					// A subscription failure is logged without disabling the trigger, and the
					// stores are still started in the next block.
					Server.logError(ce);
                }

                try
                {
                    JournalLogger.logDebugPlus(4, 998, 153, "[TriggerManager005] TriggerManager starting message store for trigger "+trigger.getName()+", state = "+ _state);
                    state.startMessageStores( _state );

                    // build the trigger control-level objects
                    builder.buildControlObjects();

                    // try to pick up any latches for this new trigger.
                    postAllLatches();
                }
                catch (CommException ce)
                {
                    AuditLogManager.errorLog(ce);
                    JournalLogger.logError(55, 98, ce);
                    trigger.setExecuteEnabled( false );
                    trigger.setDeliveryEnabled( false );
                }
                catch (ControlException ce)
                {
                    AuditLogManager.errorLog(ce);
                }
            } // end else block

        }
        catch( Exception e )
        {
            // Catches the rethrown alias and validation errors as well, so callers never see an
            // exception from registration.
            AuditLogManager.errorLog( e );
            JournalLogger.logError(55, 98, e);
        }
    }

    /**
     * Unregister a trigger. Does not delete persisted data.
     * @param  trigger the Trigger to remove from the TriggerManager.
     */
    public synchronized void unregisterTrigger( Trigger trigger )
    {
        if ( trigger == null )
        {
            return;
        }
        TriggerDestroyer td = null;
        // The trigger kind decides the teardown: UM and DES triggers stop through their alias,
        // while Broker/local triggers close their stores, passing false so the persisted data is
        // kept.
        if (trigger.isUMTrigger()) {
            JournalLogger.logDebugPlus(2, 998, 153, "[TriggerManager006a] UnregisterTrigger type=UM, name= " + trigger.getName());
            trigger.stopUMTrigger(true);
        } else if (trigger.isDESTrigger()) {
            JournalLogger.logDebugPlus(2, 998, 153, "[TriggerManager006c] UnregisterTrigger type=DES, name= " + trigger.getName());
            trigger.stopDESTrigger(true);
        } else {
            JournalLogger.logDebugPlus(2, 998, 153, "[TriggerManager006b] UnregisterTrigger type=Broker, name= " + trigger.getName());
            td = new TriggerDestroyer(trigger);
            td.destroyMessageStores(false);
        }

        try
        {
            ICondition[] conditions = trigger.getConditions();

            if (conditions != null)
            {
                JoinManager jm = JoinManager.getDefault();
                for (int i=0; i<conditions.length; i++)
                {
                    if (conditions[i] instanceof JoinCondition)
                    {
                        // deleteJoin is called once for each join condition, so a trigger with two
                        // join conditions deletes its joins twice.
                        jm.deleteJoin( trigger );
                    }
                }
            }
        }
        catch (Exception ex )
        {
            AuditLogManager.errorLog( ex );
        }

        NSName triggerName;
        triggerName = trigger.getNSName();

        // Remove all references to the trigger.
        triggers.remove( triggerName );
        if(td!=null) td.destroyTransportComponent(false,messageMap);
    }

    /**
     * Delete information associated with a trigger.
     * @param trigger the trigger to remove.
     */
    public synchronized void deleteTrigger( Trigger trigger )
    {
        if ( trigger == null )
        {
            return;
        }

        // Unlike unregisterTrigger, this passes true so persisted store data is removed, and a UM
        // subscription is also dropped.
        TriggerDestroyer td = null;
        if (trigger.isUMTrigger()) {
            trigger.stopUMTrigger(true);
            trigger.unsubscribe();
        } else if (trigger.isDESTrigger()) {
            trigger.stopDESTrigger(true, true);
        } else {
            td = new TriggerDestroyer(trigger);
            td.destroyMessageStores(true);
        }

        try
        {
            ICondition[] conditions = trigger.getConditions();

            if (conditions != null)
            {
                JoinManager jm = JoinManager.getDefault();
                for (int i=0; i<conditions.length; i++)
                {
                    if (conditions[i] instanceof JoinCondition)
                    {
                        jm.deleteJoin( trigger );
                    }
                }
            }
        }
        catch (Exception ex )
        {
            AuditLogManager.errorLog( ex );
        }

        // Remove all references to the trigger.
        NSName triggerName = trigger.getNSName();
        triggers.remove( triggerName );
        HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(trigger);
        JournalLogger.logDebugPlus(2, 404, 134, triggerName.toString());

        if(td!=null)
        {
            td.destroyTransportComponent(true,messageMap);
        }

        // td is set only in the Broker/local branch above, so this relies on isBrokerLocalTrigger
        // matching exactly the triggers that are neither UM nor DES.
        if(trigger.isBrokerLocalTrigger())
        {
            td.destroyMessageHistory(true);
        }
    }

    /**
     * Find any trigger that matches the message type and if the trigger has
     * delivery enabled and is interested in the message, the message is
     * persisted to the associated trigger message store.
     *
     * @param msg message (DispatcherMessage or IDocument)
     * @param msgId a unique messageId
     * @param seqno is a long integer to be used when restoring previously persisted
     *              messages.
     *
     * @returns boolean - true if the message was persisted to one or more trigger stores.
     *                  - false otherwise.
     *
     * @throws InvalidDocumentException
     * @throws PersistenceException
     * @throws CommException
     */
    public boolean deliverToTriggers(IMessage msg, String msgId,
        long seqno) throws InvalidDocumentException,
        PersistenceException, CommException
    {
        return deliverToTriggers( msg, msgId, seqno, false );
    }

    public boolean deliverToTriggers(IMessage msg, String msgId,
        long seqno, boolean isVolatile) throws InvalidDocumentException,
        PersistenceException, CommException
    {
		// When REJECT_LOCAL_OOS is set, the locked variant is used so the storage check and the
		// persist happen under one lock on the type's list.
		if (ControlledDeliverToTriggers.REJECT_LOCAL_OOS)
			return synchronizedDeliverToTriggers(msg, msgId, seqno, isVolatile);

        if (msg == null)
        {
            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE,"","null");
        }

        // messageMap is a plain HashMap that registration changes under the manager lock, so this
        // read takes the same lock.
        List list;
        synchronized (this)
        {
            list = (List)messageMap.get(msg.getType());
        }
        if( (list == null ) || (list.size() == 0) )
        {
            return false;
        }
        /*
        * Iterate through (sub)List of Trigger objects collecting the message
        * store of each trigger that has delivery enabled and whose filters
        * indicate interest in this message.
        */
        List temp = new ArrayList(list.size());
        // Triggers that were prepared for delivery
        List satisfiedTriggers = new ArrayList(list.size());
        OutOfStorageException outOfStorage = null;
        synchronized(list)
        {
            for (Iterator i = list.iterator(); i.hasNext();)
            {
                Trigger current = (Trigger)i.next();
                if ((current.getProcessingState().isDeliveryEnabled() == true)
                        && (current.hasInterest(msg) == true))
                {
                    try
                    {
                        // Reserves room for one message for this trigger; if one trigger is out of
                        // storage, the others still receive the message.
                        ControlledDeliverToTriggers.getInstance().prepareToDeliver(current,1);
                        temp.add(current.getMessageStore());
                        satisfiedTriggers.add(current);
                    }
                    catch (OutOfStorageException oos)
                    {
                        outOfStorage = oos;
                    }
                    catch (ControlException ce)
                    {
                        throw new PersistenceException(ce);
                    }
                }
            }
        } // end sync

        // A suppressed out-of-storage exception is thrown only if no trigger could be prepared.
        if (satisfiedTriggers.size() < 1 && outOfStorage != null)
        {
            throw outOfStorage;
        }

        // Persisting happens after the list lock is released, so a store may be closed in the
        // meantime; the per-store retry below skips such stores.
        IMessageStore[] deliverTo = (IMessageStore[]) temp.toArray(new IMessageStore[0]);
        boolean status = false;
        if (deliverTo.length > 0)
        {
            try
            {
                PersistenceManager.persistToTriggerStores(msgId,seqno,msg,deliverTo,isVolatile);
                status = true;
            }
            catch (Exception pe)
            {
                // After a bulk failure each store is tried alone, so one bad store does not block
                // the rest; status is true if any single store succeeds.
                IMessageStore[] tmpStore = new IMessageStore[1];
                // since the bulk persist failed, we do it one by one now, see if ok

                for (int i = 0; i < deliverTo.length; i++)
                {
                    tmpStore[0] = deliverTo[i];

                    try
                    {
                        // In some boundary situations, we may hit a missing or closed store here --
                        // e.g., if the trigger store close() is called by shutdown.
                        if (tmpStore[0] == null || (tmpStore[0] instanceof IMessageStore && tmpStore[0].isClosed()))
                        {
                            continue;  // no need to process this store, no one is listening for it any more
                        }
                        try
                        {
                            PersistenceManager.persistToTriggerStores(msgId, seqno, msg, tmpStore, isVolatile);
                            status = true;
                        }
                        catch (Exception epe)
                        {
                            if (tmpStore[0] != null && tmpStore[0] instanceof IMessageStore && tmpStore[0].isClosed())
                            {
                                continue; /* no need to process this store, no one is listening for it any more */
                            }
                            Object[] args = {((msg instanceof DispatcherMessage) ? ((DispatcherMessage)msg).getType() :
                                "DispatcherDocument"), deliverTo[i].getId(),epe};
                            JournalLogger.logError(82, 98, args);
                        }
                    }
                    catch (TSException tse)
                    {
                        // no-op, this is just a simple attempt to see if a specific trigger is ready to receive the message
                    }
                }

            }
        }
        // False both when no trigger was interested and when every persist failed; an
        // OutOfStorageException is thrown only when interested triggers existed and none could be
        // prepared.
        return status;
    }

    /**
     * Same as deliverToTriggers, but the whole delivery, including persisting,
     * is done while holding the lock on the trigger list of the message type.
     *
     * @param msg message (DispatcherMessage or IDocument)
     * @param msgId a unique messageId
     * @param seqno is a long integer to be used when restoring previously persisted
     *              messages.
     *
     * @returns boolean - true if the message was persisted to one or more trigger stores.
     *                  - false otherwise.
     *
     * @throws InvalidDocumentException
     * @throws PersistenceException
     * @throws CommException
     */
    public boolean synchronizedDeliverToTriggers(IMessage msg, String msgId,
        long seqno, boolean isVolatile) throws InvalidDocumentException,
        PersistenceException, CommException
    {

        if (msg == null)
        {
            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE,"","null");
        }

        List list;
        synchronized (this)
        {
            list = (List)messageMap.get(msg.getType());
        }
        if( (list == null ) || (list.size() == 0) )
        {
            return false;
        }
        /*
        * Iterate through (sub)List of Trigger objects collecting the message
        * store of each trigger that has delivery enabled and whose filters
        * indicate interest in this message.
        */

        synchronized(list)
        {
	        List<IMessageStore> temp = new ArrayList<IMessageStore>(list.size());
	        // Triggers that were prepared for delivery
	        List satisfiedTriggers = new ArrayList(list.size());
	        OutOfStorageException outOfStorage = null;
	        for (Iterator iter = list.iterator(); iter.hasNext();)
	        {
	            Trigger current = (Trigger)iter.next();
	            if ((current.getProcessingState().isDeliveryEnabled() == true)
	                    && (current.hasInterest(msg) == true))
	            {
	                try
	                {
	                    ControlledDeliverToTriggers.getInstance().prepareToDeliver(current,1);
	                    temp.add((IMessageStore) current.getMessageStore());
	                    satisfiedTriggers.add(current);
	                }
	                catch (OutOfStorageException oos)
	                {
	                	outOfStorage = oos;
	                }
	                catch (ControlException ce)
	                {
	                    throw new PersistenceException(ce);
	                }
	            }
	        }

	        // A suppressed out-of-storage exception is thrown only if no trigger could be prepared.
	        if (satisfiedTriggers.size() < 1 && outOfStorage != null)
	        {
	            throw outOfStorage;
	        }

	        IMessageStore[] deliverTo = temp.toArray(new IMessageStore[0]);
	        boolean status = false;
	        if (deliverTo.length > 0)
	        {
	            try
	            {
	                PersistenceManager.persistToTriggerStores(msgId,seqno,msg,deliverTo,isVolatile);
	                status = true;
	            }
	            catch (Exception pe)
	            {
	            	IMessageStore[] tmpStore = new IMessageStore[1];
	                // since the bulk persist failed, we do it one by one now, see if ok

	                for (int i = 0; i < deliverTo.length; i++)
	                {
	                    tmpStore[0] = deliverTo[i];

	                    try
	                    {
	                        // In some boundary situations, we may hit a missing or closed store here --
	                        // e.g., if the trigger store close() is called by shutdown.
	                        if (tmpStore[0] == null || (tmpStore[0] instanceof IMessageStore && tmpStore[0].isClosed()))
	                        {
	                            continue;  // no need to process this store, no one is listening for it any more
	                        }
	                        try
	                        {
	                            PersistenceManager.persistToTriggerStores(msgId, seqno, msg, tmpStore, isVolatile);
	                            status = true;
	                        }
	                        catch (Exception epe)
	                        {
	                            if (tmpStore[0] != null && tmpStore[0] instanceof IMessageStore && tmpStore[0].isClosed())
	                            {
	                                continue; /* no need to process this store, no one is listening for it any more */
	                            }
	                            Object[] args = {!(msg instanceof DispatcherMessage) ? "DispatcherDocument" :
	                                ((DispatcherMessage)msg).getType(), deliverTo[i].getId(),epe};
	                            JournalLogger.logError(82, 98, args);
	                        }
	                    }
	                    catch (TSException tse)
	                    {
	                        // no-op, this is just a simple attempt to see if a specific trigger is ready to receive the message
	                    }
	                }

	            }
	        }
	        return status;
        }
    }

    /**
     * Retrieve the reference to the user being used for executing triggers.
     */
    public static User getTriggerUser()
    {
        return _triggerUser;
    }

    /**
     * Set the user object for trigger processing.
     * @param user
     */
    public static void setTriggerUser( User user )
    {
        // The static user is replaced even when null, but the processor properties are updated
        // only for a non-null user, so clearing the user leaves the stored name as it was.
        _triggerUser = user;

        if ( user != null )
        {
            // also update the processor properties
            IData processingProps = Configurator.getProcessorProps();

            IDataCursor cr = processingProps.getCursor();

            IDataUtil.put( cr, "TRIGGERUSER", user.getName() );
        }
    }

    /**
     * Do a validation check of the trigger -- specifically
     * a. condition names are unique and join conditions are valid,
     * b. a message type listed more than once uses the same filter,
     * c. all documents are publishable and use the same connection alias,
     * d. DES triggers have a single destination, allow concurrent processing
     * and do not use duplicate detection unless allowed.
     *
     * @param trigger The trigger to validate
     * @throws ServiceException for invalid trigger conditions.
     */
    public void validateTrigger( Trigger trigger )
        throws ServiceException, InvalidDocumentException
    {
        boolean hasMultipleDestinations;

        // Tables of condition names and of message type names to filter pairs
        HashMap names = new HashMap();
        HashMap pairs = new HashMap();

        String aliasName = null;
        ICondition[] conditions;
        conditions = trigger.getConditions();

        // An empty condition array passes all checks but then reaches the alias lookup with
        // aliasName still null.
        if (conditions == null)
        {
            /* hey it is just a passthru trigger -- no need to join */
            return;
        }

        ConnectionAlias.TYPE aliasType = null;
        // More than one condition, or any condition with more than one document type, counts as
        // multiple destinations, and this is rejected for DES triggers.
        hasMultipleDestinations = (conditions.length > 1 );

        for (int i=0; i<conditions.length; i++)
        {
            // Make sure that no two conditions have the same name.
            if ( names.containsKey( conditions[i].getName() ) )
            {
                throw new ServiceException (DispatchExceptionBundle.class,
                    DispatchExceptionBundle.INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES, "",
                    new Object[] { trigger.getNSName(),
                    conditions[i].getName() } );
            }
            else
            {
                names.put( conditions[i].getName(), conditions[i].getName() );
            }

            if (conditions[i] instanceof JoinCondition)
            {
                if (!JoinManager.getDefault().isValid( trigger, (JoinCondition)conditions[i]))
                {
                    throw new ServiceException (DispatchExceptionBundle.class,
                        DispatchExceptionBundle.INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION, "",
                        conditions[i].getName());
                }
            }

            // find the list of message type filter pairs for each condition
            // and check them all
            List pairList;
            pairList = conditions[i].getMessageTypeFilterPairs();
            if ( pairList.size() > 1 )
            {
                hasMultipleDestinations = true;
            }

            // see if the message type has already been seen.
            // if it has, its filter must match the stored one

            Iterator iter = pairList.listIterator();
            MessageTypeFilterPair curr, stored;

            while ( iter.hasNext() )
            {
                curr = (MessageTypeFilterPair)iter.next();
                stored = (MessageTypeFilterPair)pairs.get(curr.getMessageType());
                if (stored != null)
                {
                	// if was already added
            		if(aliasName!= null) {
	            		try {
	            			aliasType = DispatchFacade.getRuntimeConfiguration().getAliasType(aliasName);
	            		} catch (MessagingSubsystemException mse) {
	            			aliasType = ConnectionAlias.TYPE.UNDEFINED;
	            		}
	            		switch (aliasType) {
	            		case UM:
	            			boolean isDup = false;
	            			if (stored.getUMFilter() == null) {
	            				if (curr.getUMFilter() != null) {
	            					isDup = true;
	            				}
	            			} else {
	            				if (!stored.getUMFilter().equals(curr.getUMFilter())) {
	            					isDup = true;
	            				}
	            			}
	            			if (isDup) {
	            				throw new ServiceException (DispatchExceptionBundle.class,
	            						DispatchExceptionBundle.INVALID_UM_TRIGGER_FILTER_MISMATCH, "",
	            						curr.getMessageType());
	            			}
	            			break;
	            		default:
	            			if (!stored.getFilter().equals(curr.getFilter()))
	            				throw new ServiceException (DispatchExceptionBundle.class,
	            					DispatchExceptionBundle.INVALID_TRIGGER_FILTER_MISMATCH, "",
	            					curr.getMessageType());
	            			break;
	            		}
            		}
                }
                // The latest pair replaces the stored one, so a third occurrence is compared with
                // the second.
                pairs.put( curr.getMessageType(), curr );

                NSName pdt = NSName.create(curr.getMessageType());
			    if (pdt == null) {
			      // Only used for localization
			      throw new ServiceException( MessagingBundle.class,
			                                  MessagingBundle.MISSING_REQUIRED_PARAMETER,
			                                  "publishable document type" );
			    }

			    // Get the underlying record
			    NSNode node = Namespace.current().getNode(pdt);
			    if (node == null || !(node instanceof NSRecord)) {
			      InvalidDocumentException e = new InvalidDocumentException( DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdt.getFullName());
			      Server.logError( e );
			      throw e;
			    }

			    EventDescription ed = ((NSRecord)node).getEventDescription();


			    //	check the ed
			    if (ed == null || ed.getBrokerEventTypeName() == null) {
			      throw new ServiceException( DispatchExceptionBundle.class,
			                                  DispatchExceptionBundle.NOT_PUB_RECORD,
			                                  "", pdt.toString() );
			    }

				// all documents must use the same connection alias
				String currentAliasName = ed.getConnectionAliasName();

				// A document with no alias of its own is counted as using the default alias when
				// checking that all aliases are the same.
				if (currentAliasName==null || currentAliasName.length()<1)	{
					try {
						// use default alias name as last resort since we have no information about the real name
			            currentAliasName = DispatchFacade.getRuntimeConfigurationIfNotNull().getDefaultConnectionAliasName();
			        } catch (Throwable t) {
			            throw new ServiceException(t);
			        }
				}

				if (aliasName == null) {
					aliasName = currentAliasName;
				}
				else if (!aliasName.equals(currentAliasName)) {
  			        throw new ServiceException( DispatchExceptionBundle.class,
                                            DispatchExceptionBundle.INVALID_TRIGGER_MIXED_ALIASES,
                                            "", trigger.getNSName().getFullName() );

		        }
            }// while iterator
		}// for conditions

		// aliasType is still null only when no message type was repeated; a failed lookup is
		// treated as UNDEFINED, which skips the DES checks.
		if (aliasType == null) {
			try {
				aliasType = DispatchFacade.getRuntimeConfiguration().getAliasType(aliasName);
			} catch (MessagingSubsystemException mse) {
				aliasType = ConnectionAlias.TYPE.UNDEFINED;
			}
		}

		if (aliasType.equals(ConnectionAlias.TYPE.DES))
		{
		    if (hasMultipleDestinations)
		        throw new ServiceException(DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_DES_TRIGGER_MULTI_DEST);
		    if (!trigger.allowsConcurrent())
		        throw new ServiceException(DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_DES_TRIGGER_SERIAL);
		    if (trigger.getInDoubtDetection() && !ALLOW_DES_DUP_DETECTION)
		        throw new ServiceException(DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_DES_TRIGGER_DUP_DETECTION);
		}
    }

    /**
     * Post the inbound and the trigger message arrival latches of every
     * dispatcher manager. This will release the inbound dispatcher thread awaiting
     * a message in ready state or release the trigger dispatcher thread
     * awaiting messages for processing.
     */
    public static void postAllLatches()
    {
        Enumeration e = DispatcherManager.list();
        while( e.hasMoreElements() )
        {
            IDispatcherManager dm;
            dm = (IDispatcherManager) e.nextElement();
            // Both the inbound and trigger message arrival latches are posted for each manager.
            dm.getMessageArrivalLatch( true ).semPost();
            dm.getMessageArrivalLatch( false ).semPost();
        }
    }

    /**
     *  @return the sorted full names of all execute-enabled triggers
     */
    protected String[] getTriggerListEnabledOnly()
    {
        // The names are sorted so callers walk the triggers in a fixed alphabetical order.
        ArrayList tempList = new ArrayList();
        String [] returnList;

        for (Iterator i = triggers.entrySet().iterator(); i.hasNext();)
        {
                Map.Entry e = (Map.Entry) i.next();

                Trigger trigger = (Trigger) e.getValue();

             if (trigger.getExecuteEnabled())
             {
                 tempList.add(trigger.getNSName().getFullName());
             }
         }

         returnList = new String[tempList.size()];

         tempList.toArray(returnList);

         Arrays.sort(returnList);

        return returnList;
    }

    protected String[] getTriggerIDListEnabledOnly(UMConnectionAlias alias)
    {
    	if (alias == null) {
    		return new String[0];
    	}

        ArrayList<String> tempList = new ArrayList<String>();
        String [] returnList;
        Trigger[] triggers = getUMTriggers(alias);
        if (triggers != null && triggers.length > 0) {
        	for (int i=0; i < triggers.length; i++) {
        		// build the trigger ID for triggers
        		String triggerID = triggers[i].createPrincipleTriggerString();
        		if (triggerID != null && triggerID.length() > 0) {
        			tempList.add(triggerID);
        		}
        	}
            // The alias default client ID is added only when at least one enabled UM trigger uses
            // the alias; otherwise the array is empty.
            String defaultTriggerID = alias.getDefaultClientID();
            if ((defaultTriggerID != null) && (defaultTriggerID.length() > 0)) {
            	tempList.add(defaultTriggerID);
            }
        }

        returnList = new String[tempList.size()];
        tempList.toArray(returnList);
        Arrays.sort(returnList);
       return returnList;
    }

    public Trigger getTrigger(String triggerName) {
        // An unparsable name may give a null key, and ConcurrentHashMap.get throws on null;
        // doesTriggerExist guards against this, but getTrigger does not.
        return (Trigger)triggers.get(NSName.create(triggerName));
    }

    public boolean doesTriggerExist(String triggerName) {
    	if (triggerName == null || triggerName.length() < 1) {
    		return false;
    	}

    	NSName name = NSName.create(triggerName);

    	if (name == null) {
    		return false;
    	}

    	return triggers.containsKey(name);
    }

    /**
     * Verify the given exception and given BaseService if
     * it makes the related trigger suspended automatically.
     *
     * @param e - exception to check
     * @param bsvc - BaseService to check for audit settings
     * @return true if the exception and audit settings force to suspend related trigger.
     */
    public static boolean isSuspensionRequired(Exception e, BaseService bsvc) {
    	boolean result = false;
    	AuditSettings auditSetting = bsvc.getAuditSettings();

    	if (checkError) {
    		result = auditSetting.isErrorAuditEnabled();
    	} else if (checkPipeline) {
    		// With the ErrorPipelineEnabled setting, error auditing must be on and the document
    		// (pipeline) audit setting must be non-zero.
    		result = auditSetting.isErrorAuditEnabled() && auditSetting.isDocumentAuditEnabled() != 0;
    	}

    	/*
    	 * Wait until the configured exception classes have been loaded.
    	 */
    	while (!exceptionsLoaded) {
    		try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
    	}
    	// The audit-setting result is only a precondition: suspension also needs the exception to
    	// be an instance of one of the configured classes, and a null exception keeps the audit
    	// result as it is.
    	if (result && e != null) {
    		result = false;
    		for (int i = 0; i < suspendingExceptions.size(); i++) {
    			// A name that failed to load in the loader thread stays a String and is skipped.
    			Object entry = suspendingExceptions.get(i);
    			if (entry instanceof Class && ((Class)entry).isInstance(e)) {
    				result = true;
    				break;
    			}
    		}
    	}
    	return result;
    }

    //
    // UM and DES Alias state observer
    //
    private class ConnectionAliasObserver implements Observer
    {
        public void update(Observable o, Object arg)
        {
            // The alias passes a RUNTIME_STATE as its argument; other observables and states are
            // ignored.
            if (o == null || arg == null)
                return;
            if (o instanceof UMConnectionAlias)
            {
                UMConnectionAlias alias = (UMConnectionAlias)o;
                ConnectionAlias.RUNTIME_STATE type = (ConnectionAlias.RUNTIME_STATE)arg;
                if (type.equals(ConnectionAlias.RUNTIME_STATE.STARTED)) {
                    Trigger[] triggers = getUMTriggers(alias);
                    if (triggers != null) {
                        for (int i=0; i < triggers.length; i++) {
                            try {
                                triggers[i].startUMTrigger(alias, ControlledTriggerSvcThreadPool.getInstance());
                            } catch (Throwable e) {
                                JournalLogger.logError(998, 153, new String[] {"Unable to start webMethods Messaging UM trigger " + triggers[i].getName() +": " + e});
                                Server.logError(e);
                            }
                        }
                    }
                } else if (type.equals(ConnectionAlias.RUNTIME_STATE.STOPPED)) {
                    Trigger[] triggers = getUMTriggers(alias);
                    if (triggers != null) {
                        // All triggers are prepared to stop before any is stopped, so none keeps
                        // taking messages while the others shut down; false keeps their
                        // subscriptions.
                        for (int i=0; i < triggers.length; i++) {
                            triggers[i].prepareToStopUMTrigger();
                        }
                        for (int i=0; i < triggers.length; i++) {
                            triggers[i].stopUMTrigger(false);
                        }
                    }
                } else if (type.equals(ConnectionAlias.RUNTIME_STATE.DOCUMENT_REMOVED)) {
                    Trigger[] triggers = getUMTriggers(alias);
                    if (triggers != null) {
                        for (int i=0; i < triggers.length; i++) {
                            try {
                                // After a document type is removed, each trigger's document names
                                // are reloaded, and a failure is only logged.
                                triggers[i].getDocumentNames();
                            } catch (Exception e) {
                                Server.logError(e);
                            }
                        }

                    }
                }
            } else if (o instanceof DESConnectionAlias) {
                DESConnectionAlias alias = (DESConnectionAlias)o;
                ConnectionAlias.RUNTIME_STATE type = (ConnectionAlias.RUNTIME_STATE)arg;
                if (type.equals(ConnectionAlias.RUNTIME_STATE.STARTED)) {
                    Trigger[] triggers = getDESTriggers(alias);
                    if (triggers != null) {
                        for (int i=0; i < triggers.length; i++) {
                            try {
                                triggers[i].startDESTrigger(alias, ControlledTriggerSvcThreadPool.getInstance());
                            } catch (Throwable e) {
                                JournalLogger.logError(998, 153, new String[] {"Unable to start webMethods Messaging DES trigger " + triggers[i].getName() +": " + e});
                                Server.logError(e);
                            }
                        }
                    }
                } else if (type.equals(ConnectionAlias.RUNTIME_STATE.STOPPED)) {
                    Trigger[] triggers = getDESTriggers(alias);
                    if (triggers != null) {
                        for (int i=0; i < triggers.length; i++) {
                            triggers[i].prepareToStopDESTrigger();
                        }
                        for (int i=0; i < triggers.length; i++) {
                            triggers[i].stopDESTrigger(false);
                        }
                    }
                } else if (type.equals(ConnectionAlias.RUNTIME_STATE.DOCUMENT_REMOVED)) {
                    Trigger[] triggers = getDESTriggers(alias);
                    if (triggers != null) {
                        for (int i=0; i < triggers.length; i++) {
                            try {
                                triggers[i].getDocumentNames();
                            } catch (Exception e) {
                                Server.logError(e);
                            }
                        }

                    }
                }
            }
        }
    } // end ConnectionAliasObserver

    private Trigger[] getUMTriggers(ConnectionAlias alias) {
        Trigger[] triggers = null;
        if (alias == null)
            return null;

        ArrayList<Trigger> list = new ArrayList<Trigger>();

        // locate all UM triggers pointing to this connection alias
        Collection coll = Singleton.triggers.values();
        if ( coll != null )
        {
            Iterator it = coll.iterator();
            while ( it.hasNext() )
            {
                Trigger t =(Trigger)it.next();
                // Aliases are matched by name rather than identity, so a trigger still holding an
                // older alias object with the same name is included. Triggers whose execution is
                // disabled are skipped.
                if (t.getConnectionAlias()!=null &&
                    t.getConnectionAlias().getName().equals(alias.getName()))
                {
                	if (t.isUMTrigger() && t.getExecuteEnabled()) {
                		list.add(t);
                }
                }
            }
        }
        if (!list.isEmpty()) {
        	triggers = list.toArray(new Trigger[list.size()]);
        }
        // Returns null instead of an empty array when nothing matches; callers check for null.
        return triggers;
    }

    private Trigger[] getDESTriggers(ConnectionAlias alias) {
        Trigger[] triggers = null;
        if (alias == null)
            return null;

        ArrayList<Trigger> list = new ArrayList<Trigger>();

        // locate all DES triggers pointing to this connection alias
        Collection coll = Singleton.triggers.values();
        if ( coll != null )
        {
            Iterator it = coll.iterator();
            while ( it.hasNext() )
            {
                Trigger t =(Trigger)it.next();
                if (t.getConnectionAlias()!=null &&
                    t.getConnectionAlias().getName().equals(alias.getName()))
                {
                	if (t.isDESTrigger() && t.getExecuteEnabled()) {
                		list.add(t);
                }
            }
        }
        }
        if (!list.isEmpty()) {
        	triggers = list.toArray(new Trigger[list.size()]);
        }
        return triggers;
    }

    protected Trigger[] getTriggers(ConnectionAlias alias) {
        Trigger[] triggers = null;
        if (alias == null)
            return null;

        ArrayList<Trigger> list = new ArrayList<Trigger>();

        // locate all triggers pointing to this connection alias
        Collection coll = Singleton.triggers.values();
        if ( coll != null )
        {
            Iterator it = coll.iterator();
            while ( it.hasNext() )
            {
                Trigger t =(Trigger)it.next();
                if (t.getConnectionAlias()!=null &&
                    t.getConnectionAlias().getName().equals(alias.getName()) &&
                    t.getExecuteEnabled()) {
                	list.add(t);
            }
        }
        }

        if (!list.isEmpty()) {
        	triggers = list.toArray(new Trigger[list.size()]);
        }
        return triggers;
    }

    public static ConnectionAlias findConnectionAlias(Trigger trigger)
    	throws CommException {
    	ICondition[] conditions = trigger.getConditions();
    	String aliasName = null;
    	if (conditions != null) {
    		// The alias comes from the first message type of each condition, and a later condition
    		// overrides an earlier one; validateTrigger is what rejects mixed aliases.
    		for (ICondition condition : conditions) {
    			// only the first message type of each condition is checked
    			List list = condition.getMessageTypes();
    			Iterator iterator = list.iterator();
    			if (iterator.hasNext()) {
    				Object obj = iterator.next();
    				String msgType = (String)obj;
    				NSName pdt = NSName.create(msgType);
    				if (pdt == null) {
    					throw new CommException( MessagingBundle.MISSING_REQUIRED_PARAMETER,
                                             "publishable document type");
    				}

					// Get the underlying record
					NSNode node = Namespace.current().getNode(pdt);
					if (node == null || !(node instanceof NSRecord)) {
						InvalidDocumentException e = new InvalidDocumentException( DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdt.getFullName());
						Server.logError( e );
						throw e;
					}

					EventDescription ed = ((NSRecord)node).getEventDescription();

					//	check the ed
					if (ed == null || ed.getBrokerEventTypeName() == null) {
						throw new CommException( DispatchExceptionBundle.class,
												DispatchExceptionBundle.NOT_PUB_RECORD,
												"", pdt.toString() );
					}

					// use the alias of the document type
    				aliasName = ed.getConnectionAliasName();
    			}
    		}
    	}

       	ConnectionAlias alias = null;
       	// With no alias name on any document, the default alias is used, then the alias named
       	// IS_LOCAL_CONNECTION.
       	if (aliasName != null && aliasName.length() >= 1) {
       		alias = DispatchFacade.getRuntimeConfiguration().getConnectionAlias(aliasName);
       	}
       	else {
       		alias = DispatchFacade.getRuntimeConfiguration().getDefaultConnectionAlias();
       		if (alias == null)
       			// get the legacy IS local connection alias
       			alias = DispatchFacade.getRuntimeConfiguration().getConnectionAlias("IS_LOCAL_CONNECTION");
       	}
    	return alias;
    }

    public static boolean hasConnectionAliasDependency(ICondition[] conditions, String aliasName)
		throws CommException {
    	if (aliasName == null) {
    		return false;
    	}
    	// Only the alias of the last document type checked is compared, so a trigger whose last
    	// type uses aliasName counts as dependent even if earlier types do not.
    	String foundAliasName = null;
    	if (conditions != null) {
    		for (ICondition condition : conditions) {
				// get the type of each pdt
    			List list = condition.getMessageTypes();
				for (Object obj: list) {
					String msgType = (String)obj;
					NSName pdt = NSName.create(msgType);
					if (pdt == null) {
						throw new CommException( MessagingBundle.MISSING_REQUIRED_PARAMETER,
                                             "publishable document type");
					}
					// Get the underlying record
					NSNode node = Namespace.current().getNode(pdt);
					if (node == null || !(node instanceof NSRecord)) {
						InvalidDocumentException e = new InvalidDocumentException( DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdt.getFullName());
						Server.logError( e );
							throw e;
						}

					EventDescription ed = ((NSRecord)node).getEventDescription();

					/*
					 * only used for connection alias validation. publishble
					 * documents with no provider name means it is a built-in
					 * type
					 */
					if (ed != null && ed.getBrokerEventTypeName() != null) {
						// remember the alias of the last document type
						String currentAliasName = ed.getConnectionAliasName();

						// This if statement does nothing.
						if (foundAliasName == null
								|| !foundAliasName.equals(currentAliasName)) {
						}
						foundAliasName = currentAliasName;
					} else {
						throw new CommException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.NOT_PUB_RECORD, "",
								pdt.toString());
					}
				}
    		}
    	}
    	if (foundAliasName != null) {
    		if (foundAliasName.equals(aliasName)) {
		    		return true;
		    	}
    	}
    	return false;
    }

    /**
     * Re-register the triggers linked to the given publishable record.
     *
     * @param publishableRecordName   the name of the publishable record
     */
    public synchronized void reregisterAssociatedTriggers(String publishableRecordName) {
    	reregisterAssociatedTriggers(publishableRecordName, null);
    }

    /**
     * Re-register the triggers linked to the given publishable record.
     *
     * @param publishableRecordName  the name of the publishable record
     * @param errorType  the type of errors that will cause a trigger to re-register
     */
    public synchronized void reregisterAssociatedTriggers(String publishableRecordName, Trigger.ErrorType errorType) {
        String[] enabledTriggers = getTriggerListEnabledOnly();
        if (enabledTriggers != null && enabledTriggers.length > 0) {
        	// find all the associated triggers
            for (int i = 0;  i < enabledTriggers.length; i++) {
                Trigger trigger = getTrigger(enabledTriggers[i]);
                // Triggers are taken from the name list sorted by getTriggerListEnabledOnly; with
                // a null errorType, every enabled trigger that depends on the record is registered
                // again.
                if ((trigger != null) && (trigger.hasDependency(publishableRecordName)) && trigger.getExecuteEnabled() &&
                        (errorType == null || errorType.equals(trigger.getErrorType()))) {
                	// now start the trigger

					JournalLogger.logInfo(55, 153, new String[] {trigger.getName(),publishableRecordName});
					// The error is cleared and the trigger is unregistered and then registered
					// again, with both flags set to true so that register builds subscriptions and
					// stores.
					trigger.resetError();
					trigger.unregister();
            		trigger.setDeliveryEnabled(true);
            		trigger.setExecuteEnabled(true);
					trigger.register();
					JournalLogger.logDebugPlus(4, 998, 153,
					    "[TriggerManager007] Trigger " + trigger.getName() + " was reregistered.");
                }
            }
        }
    }

    /**
     * Find all the triggers that depend on the given PDTs.
     * @param pdts The list of PDTs for which we need to find triggers that depend on them.
     * @return Array of Triggers.
     */
    public synchronized Trigger[] findAssociatedTriggers(NSRecord[] pdts) {
        ArrayList<Trigger>associatedTriggers = new ArrayList<Trigger>();
        // Returns null for null input but an empty array when nothing matches.
        if (pdts == null) {
            return null;
        }
        // go through the trigger HashMap and get the triggers associated with each pdt
        for (Iterator i = triggers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Trigger trigger = (Trigger) e.getValue();
            for (int j=0; j<pdts.length; j++) {
                String dtname = pdts[j].getNSName()!=null ?pdts[j].getNSName().toString():null;
                if(trigger.hasDependency(dtname)) {
                    if (associatedTriggers.contains(trigger)) {
                        // we have already found the trigger, no need
                        // to process further, try the next trigger.
                        break;
                    }

                    associatedTriggers.add(trigger);
                    break; // no need to keep looking for other documents in trigger.
                }
            }
        }
        return (associatedTriggers.toArray(new Trigger[associatedTriggers.size()]));
    }

    public synchronized void reregisterAssociatedTriggers(String[] pdtNames, Trigger.ErrorType errorType) {
    	if (pdtNames == null)
    		return;

    	HashMap<Trigger, String> dependentMap = new HashMap<Trigger, String>();

    	// Finds all the triggers associated with and enabled and matches error type if not a null
        String[] enabledTriggers = getTriggerListEnabledOnly();
        JournalLogger.logDebugPlus(4, 998, 153,
            "[TriggerManager008] TriggerManager reregisterAssociatedTriggers: PDT count="
            + pdtNames.length + ", trigger count:" + enabledTriggers.length);
        // The map collects each trigger once along with a comma-separated list of the names it
        // depends on, e.g. "a, b", so every trigger is cycled only once however many of its
        // documents changed.
        if (enabledTriggers != null && enabledTriggers.length > 0) {
        	for (String name : pdtNames) {
        		for (int i = 0;  i < enabledTriggers.length; i++) {
                    Trigger trigger = getTrigger(enabledTriggers[i]);
                    if (trigger != null) {
                        if (trigger.hasDependency(name) && (errorType == null || errorType.equals(trigger.getErrorType()))) {
        					JournalLogger.logDebugPlus(4, 998, 153, "[TriggerManager009] Trigger " + trigger.getName() + " has dependency on " + name);
        					String str = dependentMap.get(trigger);
        					str = (str == null) ? name : str + ", " + name;
        					dependentMap.put(trigger, str);
        				}
        				else {
        					JournalLogger.logDebugPlus(4, 998, 153,
        					    "[TriggerManager010] Trigger " + trigger.getName() + " does not have dependency on " + name);
        				}
        			}
        		}
        	}
        	
        }

        Set<Map.Entry<Trigger, String>> s = dependentMap.entrySet();
        if (s != null) {
        	Trigger trigger;
        	Map.Entry<Trigger, String> e;

        	// Unregister all triggers to pick up new PDs
        	Iterator<Map.Entry<Trigger, String>> i = s.iterator();
        	while (i.hasNext()) {
        		e = i.next();
        		trigger = e.getKey();
        		trigger.resetError();
        		trigger.unregister();
				JournalLogger.logInfo(55, 153, new String[] {trigger.getName(),e.getValue()});
        	}

        	// Pause briefly between unregistering and re-registering
           try {
               Thread.sleep(500);
           } catch (InterruptedException ex) {
           }

           // Re-register all triggers to pick up new PDs
        	i = s.iterator();
        	while (i.hasNext()) {
        		e = i.next();
      		    trigger = e.getKey();
        		trigger.setDeliveryEnabled(true);
        		trigger.setExecuteEnabled(true);
        		// Triggers are registered again even if they were disabled in between, because
        		// both flags are forced to true.
        		trigger.register();
        	}
        }
    }

    public synchronized void reregisterAssociatedTriggers(Trigger.ErrorType errorType) {
    	if (errorType == null) {
    		return;
    	}
    	// Finds all the enabled triggers that have the given error type.
        String[] enabledTriggers = getTriggerListEnabledOnly();
        if (enabledTriggers != null && enabledTriggers.length > 0) {
        	// find all the associated triggers
            for (int i = 0;  i < enabledTriggers.length; i++) {
                Trigger trigger = getTrigger(enabledTriggers[i]);
                if (trigger != null && trigger.getExecuteEnabled() && errorType.equals(trigger.getErrorType())) {
                	// now start the trigger
					JournalLogger.logDebugPlus(2, 65, 153, new String[]{trigger.getName(), errorType.toString()});
					trigger.resetError();
					trigger.unregister();
            		trigger.setDeliveryEnabled(true);
            		trigger.setExecuteEnabled(true);
					trigger.register();
                }
            }
        }
    }

    public synchronized void reregisterAssociatedTriggers(ConnectionAlias alias) {
    	if (alias == null) {
    		return;
    	}
    	String aliasName = alias.getName();
    	// Finds all the enabled triggers whose connection alias was missing.
        String[] enabledTriggers = getTriggerListEnabledOnly();
        if (enabledTriggers != null && enabledTriggers.length > 0) {
        	// find all the associated triggers
            for (int i = 0;  i < enabledTriggers.length; i++) {
                Trigger t = getTrigger(enabledTriggers[i]);
                // Only triggers that failed because their alias was missing are retried, and only
                // those whose last document type uses this alias; only their error is cleared.
                if (t != null && t.getExecuteEnabled() && t.getErrorType() != null &&
                		t.getErrorType().equals(Trigger.ErrorType.ALIAS_DOES_NOT_EXIST))
                {
	    			try {
	    	            if (hasConnectionAliasDependency(t.getConditions(), aliasName)) {
	    	            	JournalLogger.logInfo(56, 153, new String[] {t.getName(), aliasName});
			            	t.resetError();
			            	t.register();
	    	            }
	    			} catch (CommException e) {
						JournalLogger.logInfo(44, 153, new String[] {t.getName(),e.toString()});
	    			}
                }
            }
        }
    }

    /**
     * Updates all the UM triggers so that future documents received from UM will be busy retried at the specified percentage.
     * @param percentage Integer percentage of the queue capacity at which we will busy retry with throttle documents.
     */
    public synchronized void throttleDocumentRetrieval(int percentage) {
    	for (Iterator i = triggers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Trigger trigger = (Trigger) e.getValue();
            // Only UM triggers take this percentage; other trigger types are unchanged.
            if (trigger.isUMTrigger()) {
                trigger.setThrottledQueueCapacity(percentage);
            }
        }
    }

}
