/*
 * Keeps local document type sync states in step with type definition changes announced by the
 * Broker. init gets the admin and sync clients from the transport factory, grants the sync
 * client's group the right to subscribe to the type-change event, subscribes once, registers this
 * object as callback on both clients and turns on threaded callbacks. handleBrokerEvent passes
 * only type-change events to handleTypeDefChange. That method resolves each changed, info-changed
 * or destroyed name to a node and marks any tracked SyncState. update, called by the transport
 * factory, reruns init on connect and tears callbacks down on disconnect. The shared instance and
 * the initialized flag are guarded by synchronized methods.
 */
package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerCallback;
import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerSubscription;

import com.wm.app.b2b.broker.TypeSynchronizer;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.dispatcher.comms.BrokerAdminTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportObserver;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;

import java.util.ResourceBundle;

/**
 * BrokerSynchronizer is a singleton. It's responsible for receiving and handling
 * Broker type definition changes and updating the sync state of the affected
 * document types.
 */
public class BrokerSynchronizer implements BrokerCallback, BrokerTransportObserver {
    /**
     * Read once at class load; gates all console tracing and stack traces below.
     */
    static final boolean debug = TypeSynchronizer.verbose();

    public static final String TYPE_SYNC_CLIENT = "_SyncClient";

    private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle(BUNDLE_NAME);

    /**
     * Both the subscription and the dispatch filter in handleBrokerEvent compare against this
     * exact event type name.
     */
    private static final String TYPE_CHANGE_EVENT_NAME = "Broker::Activity::EventTypeChange";

    /**
     * Shared instance; set lazily by current() or replaced by the package-private constructor.
     */
    private static BrokerSynchronizer current = null;

    /**
     * True only from a successful init until shutdown or a disconnect notice; while it is true,
     * init refuses to run again.
     */
    private boolean initialized = false;


    private BrokerSynchronizer() {
    }
    /**
     * Makes the new instance the one current() returns, replacing any earlier instance.
     */
    BrokerSynchronizer(BrokerAdminTransport bti,BrokerAdminClient admin){
    	current =this;
    }

    /**
     * Synchronized on the class, so concurrent first callers of this method get one instance.
     */
    public static synchronized BrokerSynchronizer current() {
        if (current == null) {
            current = new BrokerSynchronizer();
        }
        return (current);
    }

    /**
     * Returns the BrokerClient of the factory's sync transport, or null when there is no transport
     * or its state is 0.
     */
    public synchronized BrokerClient getSyncClient() {
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory
        .getFactory("BROKERTRANSPORTFACTORY");
       ControlledBrokerTransport syncClient = null;
           	
            syncClient= (ControlledBrokerTransport) btf.getSyncTransport();
        
        if (syncClient == null || syncClient.getState() == 0) {
            return null;
        }

        return (syncClient.getBrokerClient());
    }

    /**
     * Returns null, with a debug log, when the factory is missing or the admin transport is
     * missing or in state 0. When the transport has no client, it logs under a different key and
     * returns that null.
     */
    public synchronized BrokerAdminClient getAdminClient() {
        BrokerAdminClient admin = null;

        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        
        if (btf == null) {
            JournalLogger.logDebug(3, 
                    97, bundle.getString("1"));
            return null;
        }
        // Registration happens before the transport is checked, so even when no admin client
        // exists yet, a later connect still reaches update() and from there init().
        btf.registerObserver(this);

        BrokerAdminTransport bti = (BrokerAdminTransport)btf.getAdminTransport();
        if (bti == null || bti.getState() == 0) {
        	JournalLogger.logDebug(3, 
                    97, bundle.getString("1"));
            return null;
        }
        admin = (BrokerAdminClient) bti.getBrokerClient();
        
        if (admin == null) {
            JournalLogger.logDebug(3, 97,
                    bundle.getString("2"));
        }
        
        return (admin);
    }
    
    /**
     * Reports the factory's connection flag, or false with no factory; unlike getAdminClient it
     * registers no observer.
     */
    public boolean isConnect(){
    	BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    	if(btf==null)
    		return false;
    	else {
    		return btf.isConnected();
    	}
    }

    /**
     * Throws SyncException with key "2" when the factory is not connected, or when the sync client
     * or admin client is missing. It throws IllegalStateException when it has already run.
     */
    public synchronized void init() throws SyncException, IllegalStateException, BrokerException {
        boolean subscribed = false;
        if (debug){
        	System.out.println("  BrokerSynchronizer.init running");
        }

        // Fetched first, so the observer registration inside getAdminClient happens even if the
        // checks below fail.
        BrokerAdminClient admin = getAdminClient();

		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory
				.getFactory("BROKERTRANSPORTFACTORY");
		if (!btf.isConnected()) { 
		    if (debug)
		    	System.out.println("  BrokerSynchronizer brokertransportfactory not connected");
			throw new SyncException("2", BUNDLE_NAME);
		  }
        BrokerClient syncClient = getSyncClient();

        if (syncClient == null) {
            throw new SyncException("2", BUNDLE_NAME);
        }

        // This check comes after the connection checks, so a disconnected caller gets
        // SyncException, not IllegalStateException.
        if (initialized) {
            throw new IllegalStateException(bundle.getString("0"));
        }

        // ensure that clientgroup has canSubscribe rights for event

        // get the client group, and assign event rights
        if (admin != null) {
            // Rights are changed only when they are missing: the group's list is copied into an
            // array one longer, with the event name appended, so ["A","B"] becomes
            // ["A","B","Broker::Activity::EventTypeChange"].
            if (syncClient.canSubscribe(TYPE_CHANGE_EVENT_NAME) == false) {
                String clientGroup = syncClient.getClientGroup();

                String[] subscribe_events = admin
                        .getClientGroupCanSubscribeList(clientGroup);

                String[] new_subscribe_events = new String[subscribe_events.length + 1];

                for (int i = 0; i < subscribe_events.length; i++) {
                    new_subscribe_events[i] = subscribe_events[i];
                }

                new_subscribe_events[new_subscribe_events.length - 1] = TYPE_CHANGE_EVENT_NAME;

                admin.setClientGroupCanSubscribeList(clientGroup,
                        new_subscribe_events);
            }
        } else {
            // Without an admin client the rights cannot be checked or granted, so init fails even
            // though a sync client exists.
            throw new SyncException("2", BUNDLE_NAME);
        }

        // subscribe if not already subscribed
        BrokerSubscription[] subscriptions = syncClient.getSubscriptions();

        // Scans existing subscriptions, so a rerun of init after a reconnect does not add a second
        // subscription.
        for (int i = 0; i < subscriptions.length; ++i) {
            if (subscriptions[i].event_type_name.equals(TYPE_CHANGE_EVENT_NAME)) {
                subscribed = true;

                break;
            }
        }
        if(debug) {
        	System.out.println("  BrokerSynchronizer.init already subscribed: " + subscribed);
        }

        if (subscribed == false) {
            syncClient.newSubscription(new BrokerSubscription(
                    TYPE_CHANGE_EVENT_NAME, null));
        }

        // Both clients deliver to handleBrokerEvent; the echo argument is null.
        syncClient.registerCallback(this, null);
        admin.registerCallback(this, null);
        
        // set the client runtime in callback threaded mode
        BrokerClient.threadedCallbacks(true);

        // Set only after every step has succeeded, so any exception above leaves it false and a
        // later init can retry from the start.
        initialized = true;
        if(debug) {
        	System.out.println("  BrokerSynchronizer.init done. initialized: " + initialized);
        }
        JournalLogger.logInfo(25, 25);
    }

    /**
     * Throws IllegalStateException when not initialized and SyncException with key "4" when no
     * admin client is available. Otherwise it only clears the flag; callbacks and the subscription
     * stay in place.
     */
    public synchronized void shutdown() throws SyncException,
            IllegalStateException, BrokerException {
        if (initialized == false) {
            throw new IllegalStateException(bundle.getString("3"));
        }

        BrokerClient admin = getAdminClient();

        if (admin == null) {
            throw new SyncException("4", BUNDLE_NAME);
        }

        initialized = false;
    }

    public synchronized boolean isInitialized() {
        return (initialized);
    }
    
    /**
     * On connect, init runs after a probe of the sync client; any failure, including the
     * IllegalStateException from a repeated connect notice, is swallowed and printed only in debug
     * mode.
     */
    @Override
    public void update(boolean isConnected){
    	if (isConnected) {
            try {
                BrokerClient sync = getSyncClient();
                sync.getLastPublishSequenceNumber();
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
            try{
                this.init();
            }catch (Exception e) {
                if (debug) {
                    System.out.println("BrokerSynchronizer update---> exception "  + e);

                    e.printStackTrace();
                }
            }
        }
    	else
    	{
    		// release the threaded callback thread
			   try {
				// On disconnect, threaded callbacks stop first, then callbacks on both clients are
				// cancelled; each step has its own try, so one failure does not skip the rest.
				BrokerClient.threadedCallbacks(false);
			   } catch (BrokerException e) {
				if (debug) {
	                    e.printStackTrace();
	                }
			} 
				
            // After a disconnect the transport may be in state 0, so getAdminClient and
            // getSyncClient can return null here.
            BrokerAdminClient admin = getAdminClient();
            try {
            	if (admin != null) {
            		admin.cancelCallbacks();
            	}
            } catch (BrokerException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
    		BrokerClient sync = getSyncClient();
            try {
				if (sync != null) {
					sync.cancelCallbacks();
				}
			} catch (BrokerException e) {
				 if (debug) {
	                    e.printStackTrace();
	                }
			}
    		// Cleared whatever the cancellation outcome, so the next connect notice runs init in
    		// full.
    		initialized = false;
    	}
    }

    /* BrokerCallback interface */
    public boolean handleBrokerEvent(BrokerClient client, BrokerEvent event,
            Object echo) {

        // Returns true for every event to acknowledge it; only the type-change event gets further
        // work.
        if(debug) {
        	System.out.println("got broker event, btn: " + event.getBaseTypeName());
        }

        if(debug) {
        	System.out.println("got broker event, tn: " + event.getTypeName());
        }

        if (event.getTypeName().equals(TYPE_CHANGE_EVENT_NAME)) {
            if(debug) {
            	System.out.println("processing broker event");
            }

            return handleTypeDefChange(client, event, echo);
        }

        // return true to acknowledge event
        return true;
    }

    /**
     * Always returns true, even after an error, so the triggering event is acknowledged either
     * way.
     */
    private boolean handleTypeDefChange(BrokerClient client, BrokerEvent event,
            Object echo) {
        Namespace.current();

        // ignore events whose replyTo header points back to this admin client
        try {
            BrokerClient admin = getAdminClient();
            admin.getBrokerName();

            // A replyTo that contains this admin client's id marks a change made through that
            // client; for example, cid "abc" and replyTo "x/abc" give indexOf 2, and the event is
            // skipped with no state change.
            String replyTo = event.getStringField("_env.replyTo");
            String cid = admin.getClientId();
            
            if (debug) {
            	System.out.println("got broker type change event. replTo: " + replyTo + " cid: " + cid);
            }

            if (replyTo != null && replyTo.indexOf(cid) > -1) {
                return (true);
            }

            // get the change time
            event.getDateField("changeTime");

            // fetch the different kinds of changes...
            String[] defChanged = event.getStringSeqField("defChanged", 0, -1);
            // The three lists are processed one after another; a null list is skipped on its own.
            String[] infoChanged = event.getStringSeqField("infoChanged", 0, -1);
            String[] destroyed = event.getStringSeqField("destroyed", 0, -1);

            // process definition changes
            if (defChanged != null) {
                for (int i = 0; i < defChanged.length; ++i) {
                    // Null entries are skipped. Each name is resolved through the
                    // EventTypeRegistry, and only names that have a SyncState are changed.
                    if (defChanged[i] == null) {
                        continue;
                    }

                    // got a def changed
                    Name defname = Name.create(defChanged[i]);

                    if (debug) {
                    	System.out.println("got defChanged for " + defname);
                    }

                    NSName nsname = EventTypeRegistry.current().resolve(defname);

                    // check to see if changed node is one that we synchronize
                    SyncState syncState = SyncStateManager.current().getSyncState(nsname);

                    if (syncState != null) {
                        if(debug) {
                        	System.out.println("  BrokerSynchronizer.handleTypeDefChange setUpatedOnBroker");
                        }

                        // Message "7" carries the type name and is logged under id 7 after the
                        // state changes.
                        LocalizedMessage lm = new LocalizedMessage(SyncBundle.class, "7", null, defname.toString());
                        Object lmo = lm.getLocalizedMessage();

                        syncState.setUpdatedOnBroker();
                        JournalLogger.log(3, 97,
                                7, new Object[] { lmo });
                    }
                }
            } // end define

            // process info changes
            if (infoChanged != null) {
                for (int i = 0; i < infoChanged.length; ++i) {
                    if (infoChanged[i] == null) {
                        continue;
                    }

                    // got an info changed
                    Name defname = Name.create(infoChanged[i]);

                    if (debug) {
                    	System.out.println("got infoChanged for " + defname);
                    }

                    NSName nsname = EventTypeRegistry.current().resolve(defname);

                    // check to see if changed node is one that we synchronize
                    SyncState syncState = SyncStateManager.current().getSyncState(nsname);

                    if (syncState != null) {
                        if(debug) {
                        	System.out.println("  BrokerSynchronizer.handleTypeDefChange setUpatedOnBroker");
                        }

                        // Info changes use message "20" but make the same setUpdatedOnBroker call
                        // as definition changes.
                        LocalizedMessage lm = new LocalizedMessage(SyncBundle.class, "20", null, defname.toString());
                        Object lmo = lm.getLocalizedMessage();

                        syncState.setUpdatedOnBroker();
                        JournalLogger.log(3, 97,
                                          7, new Object[] { lmo });
                    }
                }
            } // end info

            // process destroyed
            if (destroyed != null) {
                for (int i = 0; i < destroyed.length; ++i) {
                    if (destroyed[i] == null) {
                        continue;
                    }

                    // got a destroyed
                    Name defname = Name.create(destroyed[i]);

                    if(debug) {
                    	System.out.println("got destroyed for " + defname);
                    }

                    NSName nsname = EventTypeRegistry.current().resolve(defname);

                    // check to see if changed node is one that we synchronize
                    SyncState syncState = SyncStateManager.current().getSyncState(nsname);

                    if (syncState != null) {
                        if(debug) {
                        	System.out.println("  BrokerSynchronizer.handleTypeDefChange setDeletedOnBroker");
                        }

                        // Destroyed types reuse message "7" but call setDeletedOnBroker instead of
                        // setUpdatedOnBroker.
                        LocalizedMessage lm = new LocalizedMessage(SyncBundle.class, "7", null, defname.toString());
                        Object lmo = lm.getLocalizedMessage();

                        syncState.setDeletedOnBroker();
                        JournalLogger.log(3, 97,
                                          7, new Object[] { lmo });
                    }
                }
            } // destroyed
        } catch (Exception ex) {

            // Any exception, including one from a single name, stops the remaining names and
            // lists; it is logged with its text under key "8".
            Object[] errors = { ex.toString() };

            JournalLogger.logError(3,
                    97, bundle.getString("8"), errors);
        }

        return true;

    }
}
