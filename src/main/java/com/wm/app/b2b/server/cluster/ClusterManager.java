package com.wm.app.b2b.server.cluster;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.ClusterQuiesceHandler;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Centralizes functionality, responsible for managing the 
 * clustering solution and its components.
 */
public class ClusterManager {

    /**
     * Name of the configuration property that can hold a logical server name; getLogicalServerName
     * falls back to the canonical host name when it is empty.
     */
    final public static String WATT_SERVER_SCHEDULER_LOGICAL_HOSTNAME = "watt.server.scheduler.logical.hostname";

    final public static int CLUSTER_NODE_NAME       = 168;
    final public static int EMBEDDED_DB             = 164;
    final public static int SET_SETTINGS            = 107;
    final public static int NOT_SET_SETTINGS        = 128;
    final public static int RESTART_SERVER          = 143;
    final public static int BAD_INTEGER             = 149;

    private static final int NOT_ADDED_TO_CLSTR     = 104;
    private static final int CLUSTER_ENABLED        = 105;
    private static final int CLUSTER_INFO           = 106;
    private static final int ADDED_TO_CLUSTER       = 109;
    private static final int LEAVING_CLUSTER        = 110;
    private static final int TSAURL_NOT_SET         = 159;
    private static final int EMBEDDED_DB_DISABLED   = 167;
    private static final int BAD_LOGICAL_NODE_NAME  = 169;
    private static final int QUIESCE_MODE_ENABLED   = 185;

    
    private static final String OPE_REMOTE_HANDLE_PREFIX = "wm.is.admin.remote.server."; 
	
	private static boolean gCacheError = false;
	private static CMStore gClusterStore;
	private static Boolean gPendingRestart = Boolean.FALSE;
	private static String gClusterName = "";
	private static boolean gEnabled = false;
    private static String  gNodeName;
	private static Boolean gAware = Boolean.FALSE;
	private static boolean isCluseringLicensed = false;

	/**
     * Action on error during cluster startup: the server shuts down.
     */
    public final static String ACTION_SHUTDOWN = "shutdown";
    
    /**
     * Action on error during cluster startup: the server starts as a stand-alone.
     */
    public final static String ACTION_START_STAND_ALONE = "standalone";
    
    /**
     * Action on error during cluster startup: the server enters quiesce mode.
     */
    public final static String ACTION_QUIESCE = "quiesce";

    /**
     * Default action taken by the Server when no action on error is configured.
     */
    public final static String DEFAULT_ACTION_ON_STARTUP_ERROR = ACTION_START_STAND_ALONE;

    /**
     * The name of this configuration property is to determine the action the server takes when an error 
     * is encountered during cluster startup.
     */
    public final static String ACTION_ON_STARTUP_ERROR_PROP = "watt.server.cluster.action.errorOnStartup";
   
    /**
     * Represents the action to be taken by the server during cluster startup, when an error is detected.
     */
    private static final String actionOnError = Config.getProperty(DEFAULT_ACTION_ON_STARTUP_ERROR, ACTION_ON_STARTUP_ERROR_PROP);
    
    /**
     * Whether quiesce mode is enabled for the cluster. Default is TRUE
     */
    private static final boolean quiesceEnabledForCluster = Config.getBooleanProperty(true, "watt.server.cluster.quiesce.enabled");

    private static boolean isInitialized = false;

    /**
     * Name of the cluster that we are currently a part of.
     * @return the name of the cluster that we are currently a part of.
     */
	public static String getName() {
		// This is the cluster joined at the last init, which can differ from getPendingName until
		// the server restarts.
		return gClusterName;
	}

	/**
     * Name of the cluster that we are to be part once restarted.
     * @return the name of the cluster that we are to be part once restarted.
     */
	public static String getPendingName() {
		// Reads the configured cluster name and falls back to this node's name, the same default
		// that init uses.
		return Config.getProperty(gNodeName, "watt.server.cluster.name");
	}
	
    /**
     * Method verifies whether quiesce mode is enabled in clustering environment
     * @return true if quiesce mode is enabled for cluster
     */
    public static boolean isQuiesceEnabledForCluster() {
        // Quiesce support for the cluster also needs the clustering license, whatever the property
        // says.
        return quiesceEnabledForCluster && isCluseringLicensed;
    }

	
	/**
	 * Returns true if a restart is still pending.
	 * @return <true> if there is a pending restart.
	 */
	public static boolean isPendingRestart() {
		synchronized (gPendingRestart) {
			return gPendingRestart.booleanValue();
		}
	}

	/**
	 * Called when a restart is set. 
	 */
	public static void setPendingRestart() {
		synchronized (gPendingRestart) {
			gPendingRestart = Boolean.TRUE;
		}
	}
	
	/**
	 * Called by to determine if the server has been configured to act as a
	 * cluster member, and whether it has been set to be in a cluster.
	 * 
	 * @return true, if clustering has been configured and set on and the
	 *         server is licensed for clustering.
	 */
	public static boolean isClusterAware() {   
		synchronized(gAware) {
		    // Either the runtime flag or the enabled flag makes the node cluster aware, but never
		    // without the clustering license.
		    return (gAware.booleanValue() || gEnabled) && 
		    	isCluseringLicensed;
		}
	}

	/**
     * Determines if the server has been configured to act as a cluster member.
     * @return <true> if the cluster has been configured
     */
	public static boolean isConfigForCluster() {
		// Reads the JVM system property as it stands, not the runtime flag that init may have
		// turned off.
		return Boolean.getBoolean("watt.server.cluster.aware");
	}
	
    /**
     * Sets whether the server acts as a cluster member.
     * 
     * @param val true to start clustering <code>false</code> to stop it
     */
	public static void setClusterAware(Boolean val) {
		synchronized(gAware) {
			gAware = val;
		}
	}

	/**
	 * Indicates whether the cluster manager has been initialized.
	 * 
	 * @return <code>true</code> if the cluster manager has been initialized.
	 */
	public static boolean isInitialized() {
	    return isInitialized;
	}
	
	
	/**
     * Initializes the cluster license status flag.
     *  
     * @param isLicensed - whether server is licensed for clustering or not
     */
	public static void setClusteringLicensed(boolean isLicensed) {
		isCluseringLicensed = isLicensed;
	}

	
	/**
	 * Determine if the node is in an actual cluster.
	 * @return true if clustering as been initialized and successfully set-up.
	 */
	public static boolean isCurrentlyClustered() {
		// The store is null before createDataStores runs and again after shutdown, so that counts
		// as not clustered.
		if (gClusterStore == null) {
			return false;
		}
		return gClusterStore.isClustered();
	}


	/**
	 * Method responsible for the creation of the underlying stores that dictate
	 * the cluster configuration.
	 */
	public static void createDataStores() throws Exception { 
	    // The store is created only for a cluster-aware node. The manager is enabled only when no
	    // cluster error was flagged. Any failure is logged, the manager is disabled and the
	    // exception is passed on to the caller.
	    try {
	        if (isClusterAware()) {
	            String logicalServerName = getLogicalServerName();
	            // The store is kept even when clusterError() is true, so shutdown can still close
	            // it.
	            gClusterStore = CMStore.create(logicalServerName);
	            if (!clusterError()) {
	            	JournalLogger.logDebugPlus(4, 
	        			CLUSTER_INFO, 
	                    33, 
	                    gClusterStore.toString());
	            	JournalLogger.logDebug(ADDED_TO_CLUSTER, 
	            			33, 
	            			gClusterStore.getServerName());
	            	enable();
	            }
	        }
	    } catch(Exception nue) {
	    	JournalLogger.logDebug(NOT_ADDED_TO_CLSTR, 
	    			33, 
	    			nue.getMessage());
	    	disable();		
			throw nue;
	    }
	}    	
	
	/**
     * Registers the cluster quiesce handler with the quiesce framework
     * when quiesce is enabled for the cluster.
     */
    public static void initQuiesceHandler() {
        if (isQuiesceEnabledForCluster()) {
            QuiesceAssetHandler quiesceHandler = new ClusterQuiesceHandler();
            QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
            quiesceManager.registerHandler(quiesceHandler);
        }
    }

    /**
	 * Initialize the Cluster store for use.
	 * 
	 * If the cluster configuration specifies a logical server name
	 * must be obtained.  The logical server may or may not be
	 * identical the the host name of the current machine, in any case 
	 * it will be validated.
	 * 
	 * @throws Exception if the cluster could not be initialized
	 */
	public static void init() throws Exception {
		// keep the physical address
        String hostName = Config.getLocalHost().getCanonicalHostName();;
        // The port falls back to "5555". The node name takes the host and port form, for example
        // host "node1" with port "5555".
        String port = Config.getProperty("5555",
                "watt.server.port");
        // The node name is refreshed before the enabled check, so a repeated init still updates
        // it.
        gNodeName = IPAddressUtil.concatHostAndPortString(hostName, port);
        // A manager that is already enabled is not set up again; shutdown has to reset it first,
        // as toggleClustering does.
        if (gEnabled) {
        	return;
        }
        // Both flags are cleared first, so every failure path below leaves the node stand-alone.
        setClusterAware(Boolean.FALSE);
		disable();
		try {

	        boolean isClusterAware = Boolean.getBoolean("watt.server.cluster.aware");
	        if (isClusterAware) {
	        	// if using embedded database, embedded derby is not allowed, it must be updated to the latest database server.
	            IJDBCConnPool connPool = JDBCConnectionManager.getConnPool("ISInternal");
	            // A missing ISInternal pool, or vendor code 0 without the test.cluster.withDerby
	            // system property, turns clustering off for this start and flags a cluster error.
	            if (null==connPool ||
                        (connPool.getDBVendor() == 0 && !Boolean.getBoolean("test.cluster.withDerby"))) {

             	    ResourceBundle serverBundle = getBundle("com.wm.resources.B2BServMsgBundle");
	        		String msg = JournalLogger.getString(serverBundle, 33,
	                    EMBEDDED_DB_DISABLED, (Object[])null);
	        		
	        		AuditLogManager.errorLog(new CMException(msg));	
		     	    JournalLogger.logError(EMBEDDED_DB_DISABLED, 33, (Object[])null);
		     	    isClusterAware = false;
		     	    setClusterError(true);
	        	}

	        	// The cluster name is read even after the database check has failed; when unset it
	        	// defaults to this node's name.
	        	gClusterName = Config.getProperty(gNodeName, "watt.server.cluster.name");
	        }

	        QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
	        
	        // Quiesce mode blocks clustering only before the server is running. Unlike the other
	        // checks, this one sets no cluster error.
	        if (isClusterAware && quiesceEnabledForCluster && quiesceManager.isQuiesceMode() && !Server.isRunning()) {
                isClusterAware = false;
                JournalLogger.logCritical(QUIESCE_MODE_ENABLED, 33);
	        }
	        
	        // Read from the system properties, whereas getTsaURLs reads the same key through
	        // Config.
	        String tsaUrls = System.getProperty("watt.server.cluster.tsaURLs");

            if (isClusterAware && (tsaUrls == null || tsaUrls.isEmpty())) {
                // tsa urls have not been set, thus repo is not defined
                ResourceBundle serverBundle = getBundle("com.wm.resources.B2BServMsgBundle");
                String msg = JournalLogger.getString(serverBundle, 33, TSAURL_NOT_SET,
                        (Object[]) null);

                AuditLogManager.errorLog(new CMException(msg));
                JournalLogger.logError(TSAURL_NOT_SET, 33, (Object[]) null);
                isClusterAware = false;
                setClusterError(true);
            }

	        // The final decision has to be published before createDataStores, because that method
	        // checks isClusterAware().
	        setClusterAware(isClusterAware);
	        
	        createDataStores();

			// gEnabled will be set inside createDataStores
	        if (isClusterAware()) {
	        	JournalLogger.logDebugPlus(4, 
	        		CLUSTER_ENABLED, 
	                33);
	        }
	        
			// Both flags are only reached when every step above succeeded.
			isInitialized = true;

			gPendingRestart = Boolean.FALSE;
		} catch (Exception ex) {
			// A failed init leaves the manager disabled with the error flag set, and the caller
			// sees the exception.
			gEnabled = false;
			setClusterError(true);
			throw ex;
		}
	}

	/**
	 * If the server is initialized for clustering remove this node from the
	 * cluster. Called during shutdown to inform the other cluster members of
	 * the server's demise.
	 */
	public static void shutdown() {
        try {
    		// check if clustered
            if (gEnabled) {
                try {
                    if (isClusterAware()) {
                        gClusterStore.close();
                        JournalLogger.logDebug(LEAVING_CLUSTER, 33, gClusterStore.getServerName());
    					setClusterAware(false);
                    }
                } catch (Exception se) {
                    JournalLogger.log(9998, 33, se);
                }
            } else {
                try {
                    // don't check if clustered
                    if (gClusterStore != null) {
                        gClusterStore.close();
                    }
                } catch (Exception se) {
                    JournalLogger.log(9998, 33, se);
                }
            }
        } finally {
			// The finally block always resets the state, so a later init starts fresh even if
			// closing the store failed.
			gClusterStore = null;
            gEnabled = false;
            setClusterError(false);
			isInitialized = false;
        }
	}

	/**
	 * Called to update the server statistics. If any error occurs during the
	 * update, it is not maintained. Only debug message will be posted to the
	 * log.
	 * 
	 * @param val 		Values object containing statistics
	 */
	public static void updateServerStats(Values val) {
		updateServerStats(val, true);
	}

	/**
	 * Called to update the server statistics. If any error occurs during the
	 * update, it is not maintained. Only debug message will be posted to the
	 * log.
	 * 
	 * @param val 		Values object containing statistics
	 * @param checkIfServerRunning boolean flag to check if server is running 
	 * If the server is not yet running then the clusterstats update can be skipped
	 */
	public static void updateServerStats(Values val, boolean checkIfServerRunning) {
		// Ensure that the current server is a part of cluster before updating the stats
	    if (isClusterAware() && gEnabled) {
	    	// Passing false pushes the statistics before the server is running, for example during
	    	// startup. A CMException is only logged at debug level and then dropped.
	    	if (!checkIfServerRunning || Server.isRunning()) {
				try {
					gClusterStore.updateServerStats(val);
					JournalLogger.logDebugPlus(4, 
						117, 
					    33);
				} catch (CMException cme) {
					// ignore the exception
				  	JournalLogger.logDebugPlus(3, 
				  		9998, 
				        33,
				        cme);
				}
	    	}
		}
	}
		
	/**
	 * Return the TSA URLs of the cluster.
	 * @return the TSA URLs of the cluster.
	 */
	public static String getTsaURLs() {
	    // Read the TSA URLs from the configuration
	    String tsaUrls = Config.getProperty("", "watt.server.cluster.tsaURLs");
	    // Use the TSA URLs of the cluster store if no restart is pending
	    if (!gPendingRestart && gClusterStore != null) {
	        // While a restart is pending, the configured URLs are returned, because those are the
	        // ones that take effect after the restart.
	        tsaUrls =  gClusterStore.getTsaURLs();
	    }
        return tsaUrls;
	}

	/**
	 * Returns the name of the cache being used for cluster information by this node.
	 * @return the name of the cache being used for cluster information by this node.
	 */
	public static String getCacheName() {
		String cacheName = null;
		if (gClusterStore != null) {			
			cacheName = gClusterStore.getCacheName();	
		}
		return cacheName;
	}

	/**
	 * Get the names of the hosts that are part of this cluster.
	 * @return the names of the hosts that are part of this cluster.
	 */
	public static String[] getClusterHostNames() {
		if (gClusterStore == null) {
			// With no store, only this node's own host, taken from the node name, is reported.
			String[] hostPort = IPAddressUtil.splitHostAndPortString(gNodeName);
			return new String[] { hostPort[0] };
		}
		return gClusterStore.getClusterHostNames();
	}

	/**
	 * Get the Values object representing clustering information.
	 * @return the Values object representing clustering information.
	 */
	public static Values getClusterHosts() {
		if (gClusterStore == null) {
			return null;
		}
		return gClusterStore.getClusterHosts();
	}

    
    /**
     * Get the old host list of the cluster store.
     * @return the old host list, or null if there is no cluster store.
     */
    public static Values getOldHostList() {
        if (gClusterStore == null) {
            return null;
        }
        return gClusterStore.getOldHostList();
    }


	/*
	 * Toggle clustering between on and off. This shuts down clustering, re-initializes
	 * it and switches the scheduler's cluster mode without restarting the server.
	 */
	private static void toggleClustering() {

		try {
			// shutdown has to run first: it clears gEnabled, which would otherwise make init
			// return early. Errors are logged and not passed on, so clustering may be left off.
			shutdown();
			init();
			Service.doInvoke("wm.server.schedule", "switchClusterMode", (IData)null);
		} catch (Throwable t) {
			JournalLogger.log(9998, 33, t);
			return;
		}
	}

	/**
	 * Returns "true" if the server start with clustering enabled.  This doesn't imply the server is
	 * actually part of a cluster. 
	 * 
	 * @return "true" or "false"
	 */
	public static String getClusterEnabled() {
		// Gives the string form of isClusterAware(), "true" or "false".
		return "" + isClusterAware();
	}
	
	/**
	 * Unicast is not used.
	 * @return false
	 */
	public static boolean isUnicastEnabled() {
		return false;
	}


	/**
	 * Return true is there is an error with the configuration of the cluster that will
	 * prevent the server from continuing.
	 * @return true is there is an error with the configuration of the cluster that will
	 * prevent the server from continuing. 
	 */
	
	public static boolean clusterError() {
		return gCacheError;
	}
	
	/**
	 * Set to true the server has a configuration error that would prevent the server 
	 * from continuing.
	 * @param b set true if there is an error with cluster configuration that would 
	 * prevent the server from continuing. 
	 */	
	protected static void setClusterError(boolean b) {
		gCacheError = b;
	}
	
	/**
	 * Return the cache name to be used when clustering.
	 * @param cacheName the cache name
	 * @return the cache name, unchanged
	 */
	public static String getCacheNameForCluster(String cacheName) {
		// The cache name is used as is. 
		return cacheName;
	}

	/**
	 * Set this instance of the cluster manager disabled.
	 */
	public static void disable() {
		gEnabled = false;
	}

	/**
	 * Set this instance of the cluster manager to enabled. This will only 
	 * set a flag in the cluster manager.  It does not join the cluster or 
	 * create actual data.
	 */
	public static void enable() {
		gEnabled = true;
	}

	/**
	 * Return true if this instance of the cluster manager is set to enable.
	 * @return true if enabled
	 */
	public static boolean isEnabled() {
		return gEnabled;
	}

	/**
     * Get the handle used to communicate with the cross-cluster server. 
     * 
     * @param inTail Usually a node name but may be <code>null</code>
     * @return The handle, possibly <code>"wm.is.admin.remote.server.<inTail>"</code> 
     */
    public static String createPasswordHandle(String inTail) {
        // A null tail gives the bare prefix with its trailing dot.
        return (inTail == null) ? OPE_REMOTE_HANDLE_PREFIX
                : OPE_REMOTE_HANDLE_PREFIX + inTail;
    }

    /**
     * Return the node name of this current server.
     * @return the node name of this current server.
     */
	public static String getNodeName() {
		return gNodeName;
	}

	
	/**
	 * Returns the first member of the admin group, or the user "Administrator" when the group, its
	 * member list or the first name is missing. The result can still be null.
	 */
	static User getAdminUser() {
		User u = null;
		Group grp = UserManager.getAdminGroup();
		if (grp != null) {
			Vector members = grp.membershipNames();
			if (members != null) {
				String adminName = (String) members.firstElement();
				if (adminName != null) {
					u = UserManager.getUser(adminName);
				}
			}
		}
		if (u == null) {
			u = UserManager.getUser("Administrator");
		}
		
		return u;
	}
	
    /**
     * Returns a String that represents the machine name. If the clustered
     * server has a logical name defined, it returns the logical name. 
     * Otherwise, it returns the machine name.
     * @return a String representing the logical name of this server
     * @throws CMException when the <code>logicalServerName<code> returned is invalid.
     * @throws UnknownHostException if it fails to resolve the host name.
     */
    public static String getLogicalServerName() throws UnknownHostException, CMException {
        // This can contain the logical server name or it can be null if none has been set
        String logicalServerName  = Config.getProperty(WATT_SERVER_SCHEDULER_LOGICAL_HOSTNAME);
        
        // if no logical server name, use the Canonical host name     
        if (Strings.isEmpty(logicalServerName)) {
        	// An empty property falls back to the canonical host name of this machine.
        	logicalServerName = Config.getLocalHost().getCanonicalHostName();
        }
        // validate the server name
        try {
            logicalServerName = makeLogicalServerNameValid(logicalServerName);
        } catch (CMException cme) {
            // If validation fails, the canonical host name is used and both the error and the
            // substitute are logged, so a bad name never stops startup here.
            logicalServerName = Config.getLocalHost().getCanonicalHostName();
            JournalLogger.logError(59, 25, cme);
            JournalLogger.logError(60, 25, logicalServerName);
        }
        return logicalServerName;
    }
 
    /**
     * Trims the name, so "  node1 " becomes "node1". A null or blank name throws a CMException
     * that carries the localized message.
     */
    public static String makeLogicalServerNameValid(String logicalServerName) throws CMException {
    	// remove leading and lagging white spaces
    	if (logicalServerName != null) {
	    	logicalServerName = logicalServerName.trim();
	    	if (!Strings.isEmpty(logicalServerName)) {
	    		return logicalServerName;
	    	}
    	}
    	
    	ResourceBundle serverBundle = getBundle("com.wm.resources.B2BServMsgBundle");
        String msg = JournalLogger.getString(serverBundle, 33, BAD_LOGICAL_NODE_NAME,
            new Object[] { logicalServerName });
        throw new CMException(msg);
    }

    /**
     * Returns the resource bundle for the locale of the current session.
     * @param bundle name of the bundle
     * @return ResourceBundle
     */
    public static ResourceBundle getBundle(String bundle) {
        // Uses the locale of the current session when there is one; otherwise the default locale
        // is used.
        Session session = InvokeState.getCurrentSession();
        if (session == null) {
            return ResourceBundle.getBundle(bundle);
        }
        Locale locale = session.getLocale();
        if (locale == null) {
            return ResourceBundle.getBundle(bundle);
        }
        return ResourceBundle.getBundle(bundle, locale);
    }

    /**
     * If Clustered, returns true if the logical server name passed in is available.
     * If not running in cluster node, returns true. 
     * @param logicalNodeName
     * @return boolean
     */
    public static boolean isNodeAvailable(String logicalNodeName) {
        // A node that is not clustered treats every name as available. A clustered node returns
        // false for an empty name.
        if (!isCurrentlyClustered()) {
            return true;
        }

        boolean nodeExists = false;
        if (!Strings.isEmpty(logicalNodeName)) {
            Values VluserCacheClusterMem = gClusterStore.getClusterHosts();
            Values[] ServerVals = (Values[]) VluserCacheClusterMem.get("hosts");
            for (int iLoop = 0; iLoop < ServerVals.length; iLoop++) {
                // Matches against the logicalServerName of each entry under "hosts", ignoring
                // case.
                if (logicalNodeName.equalsIgnoreCase(ServerVals[iLoop].getString("logicalServerName"))) {
                    nodeExists = true;
                    break;
                }
            }
        }
        return nodeExists;
    }

    /**
     * Method is responsible for providing the action to be performed by the server
     * in case cluster startup fails.
     * 
     * @return String actionOnError to be taken by the server.
     */
    public static String getActionOnError() {
        // actionOnError is read once, when the class loads, so a change to the property needs a
        // restart.
        return actionOnError;
    }

    /**
     * Method verifies if the server is supposed to shut down on cluster startup error.
     * 
     * @return Whether or not the server is expected to shut down on cluster error
     */
    public static boolean isShutdownOnError() {
        // The comparison is exact and case-sensitive. A value matching none of the three actions
        // makes all three predicates return false.
        return ClusterManager.ACTION_SHUTDOWN.equals(actionOnError);
    }

    /**
     * Method verifies if the server is supposed to start as an independent/standalone node
     * on cluster startup error.
     * 
     * @return Whether or not the server is expected to start as an independent node outside of cluster
     */
    public static boolean isStartAsStandAloneOnError() {
        return ClusterManager.ACTION_START_STAND_ALONE.equals(actionOnError);
    }

    /**
     * Method verifies if the server is supposed to enter quiesce mode on cluster startup error.
     * @return boolean True if Start Level is supposed to be Quiesce on Cluster Error.
     */
    public static boolean isQuiesceOnError() {
        return ClusterManager.ACTION_QUIESCE.equals(actionOnError);
    }

}
