package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.JoinManagerInitException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * SyncManager starts and stops the synchronization of type definitions on this
 * machine with those on the Broker.
 */
public class SyncManager {

    static final boolean debug = false;
    
    private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
    
    private final static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final String PROPERTY_ENABLE_SYNC = "watt.broker.sync.enableBrokerSync";
    
    private static final String PROPERTY_ENABLE_FORCE_DISPATCHER_INIT = "watt.broker.sync.forceDispatcherInit";
    /**
     * Inits the Broker synchronization if it is enabled and an admin client
     * is available; failures are logged as critical errors.
     */
    public static void init() {
		// Sync is on unless the property is set to something other than "true"; disabled sync is
		// still logged as critical.
		Boolean enable = new Boolean(Config.getProperty("true", PROPERTY_ENABLE_SYNC));
		if (enable.booleanValue() == false) {
			JournalLogger.logCritical(2, 97, bundle.getString("5"));
			return;
		}
		BrokerAdminClient admin = null;
		try {
		    admin = BrokerSynchronizer.current().getAdminClient();
			// With no admin client, dispatcher init is retried only when the force property is
			// "true" (default "false").
			if (admin == null) {
			    // optionally retry the dispatcher initialization
			    enable = new Boolean(Config.getProperty("false", PROPERTY_ENABLE_FORCE_DISPATCHER_INIT));
			    // the dispatcher starts pub/sub, which is licensed apart
			    if(enable.booleanValue() == true && KeyInfo.getISComponentInfo().isPubSubLicensed()){
			        DispatchFacade.init(null);
			        admin = BrokerSynchronizer.current().getAdminClient();
			    }
			    if (admin == null) {
			        //admin connection is not working, we can't do anything to synchronize data
	                // report a critical error if we're unable to function
			        JournalLogger.logCritical(2, 97, bundle.getString("5"));
	                return;
			    }
			}
			BrokerSynchronizer.current().init();
		} catch (Exception ex) {
			// JoinManagerInitException ends init silently; other failures log a critical message
			// without the exception details.
			if(ex instanceof com.wm.app.b2b.server.dispatcher.JoinManagerInitException)
				return;
		    // report a critical error if we're unable to function
			Object[] data = { ex.getClass().getName(), ex.getMessage() };
		    JournalLogger.logCritical(2, 97, bundle.getString("5"));
		}
    }
    
    /**
     * Resets conflicting sync states of publishable document types to created on IS,
     * except for document types whose connection alias is a Universal Messaging alias.
     */
    public static void updateDocStatus() {
    	RuntimeConfiguration rt = DispatchFacade.getRuntimeConfiguration();
    	boolean shouldReset = true;
    	EventTypeRegistry registry = EventTypeRegistry.current();
    	Enumeration<Name> names = registry.getEventTypeNames();
    	while(names.hasMoreElements()) {
			Name name = names.nextElement();
			NSName nsname = EventTypeRegistry.current().resolve(name);
			NSNode node = Namespace.current().getNode(nsname);
			// Without a runtime configuration or for non-record nodes, the state is always reset.
			if(rt == null || !(node instanceof NSRecord)) {
			 shouldReset = true;	
			}else{
	        	ConnectionAlias alias = null;
	        	EventDescription ed = ((NSRecord)node).getEventDescription();
	        	if (ed != null) {
					String aliasName = ed.getConnectionAliasName();
					// An empty alias name counts as none and falls back to the default alias.
					if (aliasName != null && aliasName.length() >= 1) {
		        		try {
			        		alias = rt.getConnectionAlias(aliasName);
			        	} catch (MessagingSubsystemException e) {
			        		Server.logError(e);
	        			}
					} else {
				        try {
			        	    alias = rt.getDefaultConnectionAlias();
				        } catch (MessagingSubsystemException e) {
				        	Server.logError(e);
				        }
					}
				}
				// Reset by default; a failed alias lookup leaves alias null and therefore resets.
				shouldReset = true;
				if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
					shouldReset = false;
				}
			}
			if(shouldReset) {
				SyncState syncStatus = SyncStateManager.current().getSyncState(nsname);
				// Assumes every registered event type has a sync state; a null state would throw
				// here.
				if(syncStatus.getStatus() == 2) {
					syncStatus.setCreatedOnIS();
				}
			}
		}
    }
    
    /**
     * Does nothing when sync was never initialized; failures are logged with exception class and
     * message.
     */
    public static void shutdown() {

		try {
		    BrokerSynchronizer sync = BrokerSynchronizer.current();
		    if (sync.isInitialized()) {
				sync.shutdown();
				JournalLogger.logCritical(3, 97, bundle.getString("6"));
		    }
		} catch (Exception ex) {
		    // report a critical error if we're unable to function
			Object[] data = { ex.getClass().getName(), ex.getMessage() };
		    JournalLogger.logCritical(1, 97, data);
		}
    }
}
