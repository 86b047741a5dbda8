package com.wm.app.b2b.server;

import com.entrust.toolkit.security.fips.SecurityEngine;
import com.entrust.toolkit.security.provider.Initializer;
import com.zallador.is.cors.CORSHandler;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.is.oidc.store.IdProviderStore;
import com.zallador.is.util.ESAPIEncoder;
import com.zallador.wsstack.client.api.AbstractClientFactory;
import com.zallador.wsstack.client.api.WSClientException;
import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.zallador.wsstack.deployer.impl.policy.PolicyRepoFactory;
import com.webmethods.sc.distributedlocking.LockManager;
import com.webmethods.sc.distributedlocking.LockManagerConfig;
import com.webmethods.sc.distributedlocking.util.ConfigHelper;
import com.wm.app.Application;
import com.wm.app.b2b.broker.sync.SyncManager;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.server.auth.saml.ServiceUtils;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.EhcacheLicenseUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.control.MemorySensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.control.ThreadPoolSensor;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jca.transactions.TimeoutManager;
import com.wm.app.b2b.server.jca.transactions.recovery.RecoveryManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.lic.ComponentInfo;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicMessage;
import com.wm.app.b2b.server.lic.OperationNotSupportedException;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceException;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.GDQuiesceHandler;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.security.ExpiredMasterChecker;
import com.wm.app.b2b.server.util.security.KeystoreProxyImpl;
import com.wm.app.b2b.server.wss.ISAxisThreadPool;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandler;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.app.b2b.server.wss.policy.ISWSSPolicyRepoListener;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;
import com.wm.net.HttpAuthManager;
import com.wm.net.NetURLConnection;
import com.wm.net.mime.DataContentHandlerFactory_WM;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.security.SSLPropertyLoader;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.ServerProperties;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.StringMatcher;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.Strings;

import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public final class Server extends Thread {
	/**
	 * Path separator.
	 */
	static final String fs = File.separator; 
	
	/**
	 * End of line.
	 */
	static final String eol = System.getProperty("line.separator"); 

    /**
     * webMethods property for a SMTP 'from' address.
     */
    public static final String EMAIL_FROM_PROPERTY = "watt.server.email.from";

	/**
	 * False until the server is ready to receive connections.
	 */
	private static boolean gCanListen = false;
	
    // Set to the name of the server configuration file
    private static String SERVER_CONFIG_FILENAME = "server.cnf";
    
    /**
     * Paths to file and directory resources.
     */
	private static Resources gResources;
	
	/**
	 * True if running.
	 */
	protected static boolean gRunning;
	
	/**
	 * True if require server restart.
	 */
	private static boolean gRestart;
	
	/**
	 * When shutting down, this value is set to <code>true</code> as the
	 * first step.
	 */
	private static boolean gInShutdown;
	
	/**
	 * True if lazy evaluation is enabled.
	 */
	private static boolean gLazyEval;
	
	/**
	 * Name of the Server.
	 */
	private static String gServerName = "b2bserver";
	
	/**
	 * Destination email address.
	 */
	private static String gMailTo = "root";
	
	/**
	 * SMTP server name.
	 */
	private static String gSMTPServer = "localhost";
	
	/**
	 * SMTP server port.
	 */
	private static String gSMTPServerPort = null;
	
	/**
	 * List of denied clients.
	 */
	private static Vector<String> gIPDeny;
	
	/**
	 * List of allowed clients
	 */
	private static Vector<String> gIPAllow;
	
	/**
	 * Determines which list to check for server access.
	 */
	private static boolean gAccessMode = true;
	
	/**
	 * Server instance.
	 */
	private static Server gServer;
	
	/**
	 * Local interface to bind against.
	 */
	private static InetAddress gInet;
	
	/**
	 * True when started in safe boot mode.
	 */
	private static boolean isSafeBoot = false;
	
	/**
	 * Audit event types
	 */
	
	private static final String secEventType =   "CONFIG";
	private static final String SUCCESS =   "SUCCESS";
	
	// server configuration context
	private static ConfigurationContext configContext;
	
	// client-side configuration context
	private static ConfigurationContext clientConfigContext;
	
	// Axis2 transport listener manager
	private static org.apache.axis2.engine.ListenerManager listenerManager;
	
	// client factory
	private static AbstractClientFactory clientFactory;
	
	/* 
     * True if the dispatcher was initialized successfully.
     */
    private static boolean dispatcherCorrectlyInit = false;
	
	/* 
     * True if the guaranteed delivery engine has been started.
     */
    private static boolean isGDRunning = false;
    
    /*
     * Set to 0 if we are not running inside an integration Live container, 1 if we are
     */
    private static int isInILive = -1;
    
    /*
     * Set to 0 if we are not running inside an Integration Agent, 1 if we are
     */
    private static int isIntegrationAgent = -1;

    static {
        // The MIME data content handler factory is installed when the class loads, before any
        // server code runs.
        DataContentHandlerFactory_WM.init();
    }
    
	/**
	 * Entrypoint to operation of the server.
	 */
	public Server(String[] args) {
		super("webMethods Integration Server");
		this.args = args;
	}
	
	/**
	 * Starts the server and waits until it has completed.
	 * 
	 * @param args
	 *            command-line arguments
	 */
	public static void start(String[] args) {
		gServer = new Server(args);
		gServer.start();
		try {
			// start() blocks the caller until the server thread ends.
			gServer.join();
		} catch (Exception e) {
		}
	}

	/**
	 * Waits until the server thread is up and running.
	 */
	public static void waitForStartup() {
		// A caller that arrives after startup returns at once; otherwise it blocks until
		// notifyForStartup runs. If startup aborts before setRunning(true), waiting threads are
		// never woken.
		synchronized (gStartupLock) {
			if (gRunning) {
				return;
			}
			
			// Waiting here from the server thread itself would block forever, because that thread
			// is the one that sends the notification.
			if (Thread.currentThread() == gServer) {
				System.err.println("You called Server.waitForStartup() in a method that is called by the main Server thread during Server initialization!  " +
				"You shouldn't do that -- only call this method at the beginning of a run loop in a separate thread that needs to wait for all the " +
				"initializations to be done.");
			} else {
				try {
					gStartupLock.wait();
				} catch (Exception e) {
				}
			}
		}  
	}

	/**
	 * Tells any thread attached to gStartupLock that startup is complete.
	 */
	private static void notifyForStartup() {
		synchronized (gStartupLock) {
			gStartupLock.notifyAll();
		}
	}
	
	/** 
	 * Starts numerous server threads and initializes all facilities
	 * contained in the server.
	 */
	public void run() {
		
		// Use the application class loader for this thread.
		useApplicationClassLoader();
		
		try {
			long start = System.currentTimeMillis();
			
			// System properties are swapped for a ServerProperties wrapper before anything reads
			// configuration, so later reads go through the wrapper.
			Properties p = System.getProperties();
			Properties wmProp = new ServerProperties(p);
			System.setProperties(wmProp);

			Runtime.getRuntime().addShutdownHook(new ServerShutDownHook());
	
			Config.setProperty("watt.server", "true");
	
			// Destructive startup
			gRestart = false;
			gInShutdown = false;
	
			// We're in business
			gResources = new Resources(System.getProperty("watt.server.homeDir", "."), true);
			File workDir = gResources.getWorkDir();
			workDir.mkdirs();
			FileUtil.setWorkDir(workDir);
	
			// Set directory for ESAPI resources
			Config.setProperty("org.owasp.esapi.resources", gResources.getESAPIResourceDir().getAbsolutePath());
	
			// Initialize ESAPI static encoders immediately after it's resource dir is set.
			ESAPIEncoder.init();
			
			// Load and process server configuration file.
			loadConfiguration();
	
			// Set the Entrust to use the new validation methods
			setEntrustProperties();
	
			gResources.getUserFtpRootDir();
	
			// set the Apache Derby database root directory as $IS_INSTALL/IntegrationServer/db
			String dbRoot = getHomeDir().getAbsolutePath() + File.separatorChar + "db";
			// Derby reads derby.system.home when the driver loads, so this property is set before
			// the driver class is loaded on the next line.
			System.setProperty("derby.system.home", dbRoot);
	
			// pre-initialize embedded derby driver,
			// so no need to give full class name like org.apache.derby.jdbc.EmbeddedDriver when creating connection
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
	
			Scheduler.init();
			
			// the memory sensor should only be init if the feature is enabled in the config file
			String tmp = Config.getProperty("false", "watt.server.control.runMemorySensor");
			if(Boolean.valueOf(tmp).booleanValue()) {
				MemorySensor.init(ServerController.getInstance());
			}
	
			checkProperties();
	
			// Command-line arguments are applied after the configuration file and checkProperties,
			// so they take precedence over file values.
			Config.processCmdLine(args);
	
			// any properties we add to the system that aren't loaded
			// from Config.getInstance() need to be placed into the Config
			// so they'll show up in the about:config file and so
			// they'll be retrievable with getProperty.
			Config.setupSystemProperties();
			
			Config.setupReAuthAgentList();
	
			JournalLog.init(args);
			JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
	
			// Startup message
			JournalLogger.logCritical(1, 25, Build.getVersion(), Build.getBuild());
	
			// Load the server key
			updateKey(false, Server.getConfDir().getAbsolutePath() + File.separator + "licenseKey.xml");
	
			// Without a valid licence manager, startup stops here; the finally block at the end
			// still uninitialises the journal log.
			if (!LicenseManager.init()) {
				JournalLogger.logCritical(1, 14);
				return;
			}
	
			// Warn the customer about leftover "work" files
			if (FileUtil.hasWorkFiles()) {
				JournalLogger.logCritical(70, 25);
			}
	
			// Log unlicensed functions
			logUnlicensedFuncs();
			
			// checks if unlimited security policy configured
			boolean unlimitedPolicyFound = isUnlimitedSecurityPolicyConfigured();
			
			// if watt.security.fips.mode is set, initialize SecurityEngine
			initFIPSMode(unlimitedPolicyFound);
			
			// Set the default Encoding for Iaik
			Util.setEncoding("ISO8859_1"); 
	
			// encrypt outboound user passwords if present
			OutboundPasswordAdministrator.init();
			
			// Set SSL props for IAIK engine
			SSLPropertyLoader.setSSLProperties();

			//move entrust provider only when FIPSMode is on.
			if (Boolean.getBoolean("watt.security.fips.mode")) {
				IaikSecureSocket.moveEntrustProvider();
			}
			
			// Initialize IdProviderStore
			if (!IdProviderStore.init()) {
				JournalLogger.logWarning(56, 12);
			}
			
			// Safe boot is chosen by the -safeboot argument or when the outbound password store
			// reports a failed sanity check.
			setSafeBoot(args);
			if (isSafeBoot) {
				JournalLogger.logCritical(43, 25);
			}
	
			repoImpl = new RepositoryManagerImpl();
			 
			// Initialize JDBCCOnnectionManager for config, derby and users
			JDBCConnectionManager.init();
			
			// Failure of the audit log manager is fatal to startup; the cause has already been
			// logged inside initAuditLogManager.
			if (!initAuditLogManager()) {
				return;
			}
			
			/*
	         * Initialize EhcacheLicenseUtil
	         */
			try {
				EhcacheLicenseUtil.init();
			} catch (IOException ex) {
				JournalLogger.logWarning(1, 25, ex);
			}
	
			// initialize the quiesce mode manager
			QuiesceModeManager qManager = QuiesceModeManager.getInstance();
			try {
				qManager.initialize();
			} catch (QuiesceException e) {
				// ignored at startup
			}
			
			// A cache configuration failure either stops startup or forces quiesce mode, depending
			// on the cluster error policy. If neither policy is set, startup continues normally.
			if (!CacheManagerConfig.init()) {
				if (ClusterManager.isShutdownOnError()) {
					JournalLogger.logCritical(9, 25);
					return;
				} else if (ClusterManager.isQuiesceOnError()) {
					qManager.setQuiesceMode(true);
				}
			}
			
			// initialize the statistics gatherer.
			Statistics.init();
	
			// Initialize the Cluster Configuration Manager
			initCluster();
			
			// If clustering is enabled then perform cluster related initializations
			if (ClusterManager.clusterError()) {
				if (ClusterManager.isShutdownOnError()) {
					JournalLogger.logCritical(67, 25);
					return;
				} else if (ClusterManager.isQuiesceOnError()) {
					qManager.setQuiesceMode(true);
				}
			}
			
			// In quiesce mode a quiesce port alias is required. Without one, the mode property is
			// cleared so the next start is not stuck in quiesce, and this start ends.
			if (qManager.isQuiesceMode()) {
				// validate that the quiesce port alias is not null at the startup time
				// while the server is getting started in Quiesce mode
				String qPortAlias = qManager.getQuiescePortAlias();
				if (qPortAlias == null || qPortAlias.trim().length() < 1) {
					JournalLogger.logCritical(0, 145);
					Config.setProperty("watt.server.quiesce.mode", null);
					return;
				}
			}
			
			// initialize the global variables manager. 
			GlobalVariablesManager.initialize();
	
			SFTPClientManager.initialize();
			
			// Initialize for allowable hosts
			setupIPRules();
	
			UserManager.init();
	
			ACLManager.init();
	
			ThreadManager.init();
			
			// initialize Is controller sensors
			ThreadPoolSensor.init(ServerController.getInstance());
			StateManager.init();
	
			ListenerAdmin.init();
			
			ServiceManager.init();
			
			InvokeManager.init();
			
			NetURLConnection.init();
			
			ContentManager.init();
			
			CacheManager.init();
			
			// CORS setup
			CORSHandler.initialize();
		
			ParsingManager.initialize();
			
			// Checks for Pub-Sub component license
			if (KeyInfo.getISComponentInfo().isPubSubLicensed()) {
				// The result is remembered so startDispatchFacade runs only when init succeeded,
				// and so a later licence change can retry it.
				dispatcherCorrectlyInit = initDispatchFacade();
			}
			/** 
			 * Start the JMS subsystem.
			 */
			JMSSubsystem.getInstance().startUp();
			
			XARecoveryStore.init();
				 
			// Initialize the Recovery Manager for Auto Recovery of XA Transactions
			RecoveryManager recoveryManager = RecoveryManager.getInstance();
			recoveryManager.init();
	
			// Enables Monitoring Required services
			initMAPI();
			
			// abort() may be called by any facility initialised above; once it has been called,
			// the rest of initialisation is skipped and the server shuts down below.
			if (!_abort) {
				EventManager.init();
				
				// Initialize FabricAgentManager
				try{
					FabricAgentManager.init();
				}catch(Exception e){
					JournalLogger.logError(54, 25, e);
				}
				
				initLockManager();
				
				// initialize reliable messaging configuration manager 
				ReliableMessagingConfigManager.initialize();
				
				try{
					// A web service stack failure ends startup. listenerManager would otherwise be
					// null when listenerManager.start() is called below.
					initWSStack();
				}catch(Exception e){
					JournalLogger.logCritical(62, 25, e);
					logError(e);
					return;
				}
				
				// initialize the endpoint manager
				WSEndpointManagerFacade.initializeEndpointManager();
				
				// CSRFGuardManager setup
				CSRFGuardManager.initialize();
				
				// Enterprise Gateway setup
				EnterpriseGatewayRuleManager.initialize();
				// Enterprise Gateway Alert processor
				EnterpriseGatewayAlertProcessor.initialize();

				HotDeploymentManager.init();
				
				
				// Force instantiation of any Modules
				Modules.initModulesDynamically();
				
				// Force creation of KeystoreProxyImpl instances
				KeystoreProxyImpl.init();
	
				// Package manager needs to run after user manager.
				PackageManager.init();
	
				MessageHistoryJDBCHandler.getInstance(null);
				
				// Built in service dependency processing.
				initDependencyManager();
	
				if (dispatcherCorrectlyInit) {
				    startDispatchFacade();
				}				
	
				MimeTypes.init();
				
				HTTPDispatch.init();
	
				// run the packages' startup services, then open their listeners (ports)
				PackageManager.runStartupServices();
				HTTPListenerFactory.init();
	
				// start the user task scheduler; without its database it logs that and retries
				try {
					ScheduleManager.init();
				} catch (Exception e) {
					logError(e);
				}
	
				// start the Axis2 transport listeners
				listenerManager.start();
	
				// Now verify if we are in quiesce state
				if (qManager.isQuiesceMode() &&
					!qManager.validateQuiescePort(qManager.getQuiescePort(), qManager.getQuiescePortPackage(), true)) {
					JournalLogger.logCritical(0, 145);
					
					Config.setProperty("watt.server.quiesce.mode", null);
					return;
				}
				
				// Establish periodic cache cleaning
				CacheManager.startSweeper();
				
				// Set host services for user's handler module to pick up
				Document.setHostServices(new ServerXmlHostServices());
				
				// initialize GuranteedDelivery Engine.
				if (KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
					GDQuiesceHandler gdHandler = new GDQuiesceHandler();
					qManager.registerHandler(gdHandler);
		
					// start guaranteed delivery engine if the system is not in quiesce mode
					if (!qManager.isQuiesceMode()) {
						startGuaranteedDeliveryEngine();
						isGDRunning = true;
					} else {
						JournalLogger.logDebugPlus(909, 145);
					}
				}
				
				setTrustDecider();
				
				// Can't rely on isRunning() on while listeners are coming up
				if (!ListenerAdmin.isReady() || !gCanListen) {
					JournalLogger.logCritical(4, 14);
					return;
				}
				
				// schedule the recurring tasks
				scheduleRecurringTasks();
				
				getSystemInfo();
				
				if (Configurator.isBrokerConfigured()) {
					SyncManager.init();
				}
				else {
					// update the document status now
					SyncManager.updateDocStatus();
				}
				
				// start the recovery manager if needed
				recoveryManager.start();
				
				ServiceUtils.init();
				
				// refresh the root log level from the configuration
				JournalLog.refreshRootLogLevel();
				
				// Initialize Digital Event Manager
				try {
					DigitalEventManager.instance();
				} catch (Throwable ex) {
					logError(ex);
					JournalLogger.logError(2, 159);
				}
				
				// The running flag and sag.is.status are set before waiters are woken, so threads
				// released from waitForStartup see isRunning() as true.
				setRunning(true);
				
				notifyForStartup();
				
				// Done
				long startTimeSeconds = (System.currentTimeMillis() - start) / 1000;
				JournalLogger.logCritical(2, 14, Long.toString(startTimeSeconds));
				
				/**
				 * Log an error if the server timeout property is set 
				 * and the long running thread property is set to false
				 */
				boolean isThreadKillEnabled = Boolean.valueOf(System.getProperty("watt.server.threadKill.enabled", "true"));
				boolean isTimeoutEnabled = Boolean.valueOf(System.getProperty("watt.server.threadKill.timeout.enabled", "true"));
				if (isTimeoutEnabled && !isThreadKillEnabled) {
					JournalLogger.logError(18, 142);
				}
			}
			
			// log a message if we're in quiesce mode
			if (QuiesceModeManager.getInstance().isQuiesceMode()) {
				JournalLogger.logInfo(2, 145, "QUIESCE");
			}
	
			if (_abort) {
				JournalLogger.logCritical(24, 14);
				// gRunning is still false on this path, so shutdownSequence returns without doing
				// anything.
				shutdownSequence(null);
			} else {
				String sc = Config.getProperty("true", "watt.server.saveConfigFiles");
				if (new Boolean(sc).booleanValue()) {
					saveConfigFiles();
				}
	
				// The server thread parks on its own monitor; shutdownSequence wakes it with
				// notifyAll on gServer once the facilities are stopped.
				synchronized (this) {
					try {
						wait();
					} catch (Exception e) {
						logError(e);
					}
				}
			}
		} catch (Throwable t) {
		    StringBuffer msg = new StringBuffer(t.toString());
		    StackTraceElement[] stack = t.getStackTrace();
		    if (stack != null) {
		        for (int i = 0; i < stack.length; i++) {
		            msg.append("\tat " + stack[i]);
		        }
		    }
	
			JournalLogger.logCritical(54, 14, msg.toString());
		}
		
		try {
			// The one-second pause gives other threads time to log before the journal is
			// uninitialised; if interrupted, run returns, but the finally block still
			// uninitialises the journal.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return;
		} finally {
			JournalLog.unInit();
		}
	}

	public static IData getSysInfoIData() {
		return sysInfoIData;
	}

	public static IData getSysInfoIDataWithLocalizedKeys() {
		return sysInfoIDataWithLocalizedKeys;
	}
	
	public static String getSysInfoXML() {
		return sysInfoXML;
	}
		
    private static void getSystemInfo() {
		// OS information is collected on a separate thread so that the external process does not
		// delay startup. The sysInfo getters return null until that thread finishes.
		Thread t = new Thread() {
			public void run() {
				getOSInfo();
			}
		};
        t.start();
    }

    /**
     * Runs sagosch to collect OS information.
     */
    private static void getOSInfo() {

		Properties infoOS = new Properties();
        Process process = null;
        String libPath = "";
        Runtime rt = Runtime.getRuntime();

        try {
            libPath = gResources.getInstallRootDir().getCanonicalPath() 
            	+ File.separator + "Licenses" + File.separator + "sagosch";

			process = rt.exec(libPath);
			InputStream stdin = process.getInputStream();
			InputStream stderr = process.getErrorStream();
			// Standard output is parsed as a properties file. Standard error and a nonzero exit
			// code are appended to the shared error string, and a non-empty error string makes
			// processSysInfo fall back to JVM properties.
			infoOS.load(stdin);

			InputStreamReader inputstreamreader = new InputStreamReader(stderr);
			BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
			String line;
			while ((line = bufferedreader.readLine()) != null) {
				error = error + line;
			}
			try {
				if (process.waitFor() != 0) {
					error = error + "\n" + process.exitValue();
				}
			} catch (InterruptedException e) {
				error = e.getLocalizedMessage();
			}
			try {
				process.waitFor();
			} catch (InterruptedException e) {
        		e.getLocalizedMessage();
			}
		} catch (Exception e) {
			error = e.getLocalizedMessage();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
    	processSysInfo(infoOS, libPath);
    }

    private static void processSysInfo(Properties infoOS, String libpath) {
		StringBuffer result = new StringBuffer("");
		String key = "";
		String value = "";
		String EOL = System.getProperty("line.separator");

         
		// Start of report XML
		result.append("<SupportInformation version=\"1.0\">" + EOL);
		result.append("  <ProductInformation>" + EOL);
		result.append("    <property name=\"Product.Name\">webMethods Integration Server</property>" + EOL);
		result.append("    <property name=\"Product.Version\">" + Build.getVersion() + "</property>" + EOL);
		result.append("    <property name=\"Product.Build\">" + Build.getBuild() + "</property>" + EOL);
		result.append("  </ProductInformation>" + EOL);
		result.append("  <OSInformation>" + EOL);

		boolean logError = false;
		// On error, the data gathered so far is replaced with os.name, os.arch and os.version from
		// the JVM. The failure is logged as an error except on Mac OS and OS/400.
		if (error.length() > 0) {
			Properties props = System.getProperties();
			String localOSName = props.getProperty("os.name");
			
			localOSName = localOSName.toUpperCase();
			
			logError = true;
			
			if (localOSName.startsWith("MAC OS")) {
				logError = false;
			} else if (localOSName.equalsIgnoreCase("OS/400")) {
				logError = false;
			}
			
			infoOS = new Properties();
			infoOS.setProperty("OS.Name", props.getProperty("os.name"));
			infoOS.setProperty("Architecture", props.getProperty("os.arch"));
			infoOS.setProperty("OS.Release", props.getProperty("os.version"));
		}
        sysInfoIDataWithLocalizedKeys = IDataFactory.create();
        IDataCursor localizedCur = sysInfoIDataWithLocalizedKeys.getCursor();

        sysInfoIData = IDataFactory.create();
        IDataCursor cur = sysInfoIData.getCursor();
        
        // get the OSInfo strings from sagosch
        ResourceBundle bundle = 
	        	BundleUtil.getBundle("com.wm.app.b2b.util.resources.SupportInfoBundle");
		Enumeration<?> it = infoOS.propertyNames();
		while (it.hasMoreElements()) {
			key = (String)it.nextElement();
			value = infoOS.getProperty(key);
			// Property values are inserted into the XML without escaping.
			result.append("    <property name=\"" + key + "\">" + value + "</property>"
					+ EOL);
            // Two maps are filled from the same data: one keyed by names from the resource bundle
            // and one keyed by the raw property names.
            IDataUtil.put(localizedCur, 
            			BundleUtil.getString(bundle, key), value);
            IDataUtil.put(cur, key, value);
        }
        localizedCur.destroy();
        cur.destroy();
		result.append("  </OSInformation>" + EOL);
		result.append("</SupportInformation>" + EOL);
		sysInfoXML = result.toString();
		if (logError) {
		   JournalLogger.logError(58, 25, error);
		} else {
		   JournalLogger.logDebug(57, 25);
		}
	}
    
    private static void setTrustDecider() {
    	// The trust decider is installed only when SSL support is present; if the class cannot be
    	// loaded, the failure is silently ignored.
    	if (com.wm.security.Config.isSSLPresent()) {
    		try {
				TrustDeciderManager tdm = (TrustDeciderManager) 
					Class.forName("com.wm.app.b2b.server.ServerTrustDeciderManager").newInstance();
				TrustManager.setManager(tdm);
			} catch (Throwable t) {
			}
    	}
    }
    
    private static void scheduleRecurringTasks() {
		// The first key update runs 12 hours (43,200,000 ms) after startup and then every 24 hours
		// (86,400,000 ms).
		Scheduler.scheduleTask(
			"Key Update",
			new KeyUpdate(),
			System.currentTimeMillis() + 43200000,
			86400000); // every 24 hours

		// A start time of 0 makes the first expired master check run immediately.
		Scheduler.scheduleTask(
				"Expired Master Check",
				new ExpiredMasterChecker(),
				0,
				86400000); // every 24 hours
		 
		// Log recycling is first scheduled for the next midnight and then repeats at the archive
		// job's interval.
		Scheduler.scheduleTask(
				"Log Recycle",
				new ArchiveLogJob(),
				System.currentTimeMillis() + ArchiveLogJob.getMillisUntilMidnight(),
				ArchiveLogJob.getInterval());
    }
    
	private static void initDependencyManager() {
		DependencyManager dm = NSDependencyManager.current();
		if (dm != null && dm.isEnabled()) {
			JournalLogger.logDebugPlus(3, 14, 25);
		} else {
			JournalLogger.logDebugPlus(3, 15, 25);
		}
	}
	
	/**
	 * Initialize the WS stack from the Axis2 configuration files
	 * in the wss configuration directory.
	 * @throws Exception
	 */
	private static void initWSStack() throws Exception {
		String wssConfig = getAxisRepoPath();
		
		// create config context from the repository path.
		configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(wssConfig, null);
		
		// register roleplayer to Axis configuration so that we can filter the global handlers based on roleplayer.
		configContext.getAxisConfiguration().addParameter("rolePlayer", new GlobalServiceHandler.ISHandlerRolePlayer());
		
		// register the mtom file manager on initial config context, to support file caching
		configContext.getAxisConfiguration().addParameter("attachmentsLifecycleManager", MTOMCachedFilesManager.current());
		
		DeployerConfigurationContext.setConfigurationContext(configContext);
		
		// This is used to initialized transport servers
		listenerManager = configContext.getListenerManager();
		// If the Axis configuration does not supply a listener manager, one is created and bound
		// to this context so that run() and shutdownSequence can use it.
		if (listenerManager == null) {
			listenerManager = new org.apache.axis2.engine.ListenerManager();
			listenerManager.init(configContext);
		}
		
		// set our thread pool to the configuration context
		configContext.setThreadPool(new ISAxisThreadPool());
		
		// update MTOM files configuration
		WSStackUtils.updateMTOMStreamingConfiguration(configContext);

		clientFactory = AbstractClientFactory.getFactoryWithRepo(wssConfig);
		clientFactory.getProperties().put("reuse.config.context", true);
		// control client cache services
		clientFactory.getProperties().put("cache.client.side.services", true); 
		clientFactory.getProperties().put("attachmentsLifecycleManager", MTOMCachedFilesManager.current());
		
		clientConfigContext = clientFactory.getDefaultConfigurationContext();
		// set thread pool to the new loaded client config context
		clientConfigContext.setThreadPool(configContext.getThreadPool());
		
		// update MTOM file configuration
		WSStackUtils.updateMTOMStreamingConfiguration(clientConfigContext);
		
		// update ws-RM configuration for client & server config context
		// always call this method after initialize config context and client side config context
		ISReliableMessagingHelper.updateReliableMessagingConfiguration();
		
		// register listener for axis policy repository
		PolicyRepoFactory.newInstance().getPolicyRepository().addRepositoryListener(new ISWSSPolicyRepoListener());

		// init Policy Manager
		PolicyManagerFactory.newInstance().getPolicyManager();
	}
	
	private static void initLockManager()
	{
		File lockCfgDir = new File(getConfDir(), "locking");
		String cfgFileNm = lockCfgDir.getPath() + File.separator + "DBLockConfig.xml"; 
		LockManagerConfig config = ConfigHelper.loadLockManagerConfigFromFile(cfgFileNm);
        LockManager.initDefaultInstance(config, JDBCConnectionManager.getJNDIContext());
        JournalLogger.logInfo(55, 25);
	}
	
	private static void initMAPI() {
	
		// In safe boot mode monitoring optimization is switched off
		if(isSafeBoot)
			System.setProperty("watt.server.optimize.monitoring","false");
		else if(Boolean.getBoolean("watt.server.optimize.monitoring")) {			
			try {
				MapiInitialization.switchOnMAPIInitialization();			
			} catch(Exception e) {				
				//unable to initialize mapi, continue with init case.
				System.setProperty("watt.server.optimize.monitoring", "false");
				JournalLogger.logError(47, 14, e);
			}
		}
	}

	/**
	 * to get cluster properties from the configuration file and initialize ClusterManager
	 */
	private static void initCluster() {
		try {
			// log the server name
			JournalLogger.logCritical(168, 33, ClusterManager.getLogicalServerName());
		} catch (Exception e) {
			JournalLogger.logError(59, 25, e);
		}
		// Cluster failures are logged as warnings here; run() checks ClusterManager.clusterError()
		// afterwards to decide whether to stop or quiesce.
		try {
			// set whether the server is licensed for clustering
			ClusterManager.setClusteringLicensed(KeyInfo.getISComponentInfo().isClusteringLicensed());
			
			// initialize the quiesce handler for the cluster management
			ClusterManager.initQuiesceHandler();
			
			// initialize the clustering specific properties and onjects
			ClusterManager.init();
		} catch (Exception e) {
			// log the exception if there is any
			JournalLogger.logWarning(103, 33, e.getMessage());
		}
	}

	
	private static boolean initAuditLogManager() {
		try {
			// Licence flags are set only after AuditLogManager.init succeeds; any exception makes
			// startup abort.
			AuditLogManager.init();
			
			// check for the license ...enable security logging accordingly
			if (KeyInfo.getISComponentInfo().isSecurityAuditingLicensed()) {
				AuditLogManager.setSecurityLogLicensed(true);
			} else {
				AuditLogManager.setSecurityLogLicensed(false);
			}
			
			// send false if there's no license for GD Audit Log
			if (KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
				AuditLogManager.setGDLogLicensed(true);
			} else {
				AuditLogManager.setGDLogLicensed(false);
			}
		} catch (Exception e) {
			JournalLogger.logCritical(9999, 95, e);
			JournalLogger.logCritical(9998, 95, getErrorText(e));
			return false;
		}
		return true;
	}
	
	/**
	 * initialize FIPS Mode
	 * Sets unlimitedPolicyFound and FIPSMode for IaikSecureSocket
	 */
	private static void initFIPSMode(boolean unlimitedPolicyFound) throws SecurityException {
		if (Boolean.getBoolean("watt.security.fips.mode")) {
			try {
				// FIPS mode needs the unlimited policy. Without it, a critical message is logged
				// and the engine is not initialised, but startup continues.
				if (unlimitedPolicyFound) {
					SecurityEngine.initialize(true);
					JournalLogger.logWarning(40, 25);
					IaikSecureSocket.setRunningInFipsMode(true);
					IaikSecureSocket.moveEntrustProvider();
				} else {
					JournalLogger.logCritical(56, 25);
				}
			} catch (SecurityException se) {
				JournalLogger.logCritical(42, 25, se.getMessage());
				// The exception is rethrown so that run() logs it and startup ends.
				throw se;
			}
		} else {
			// set the providers when not in FIPS mode
			Initializer.getInstance().setProviders(4);
			JournalLogger.logInfo(41, 25);
		}
	}

	/**
     * Checks if Unlimited Security Policy configured in JRE 
     * and sets unlimitedPolicyFound in IaikSecureSocket
     */
	private static boolean isUnlimitedSecurityPolicyConfigured() {
		
		// set ENTRUST_LAST provider mode when not in FIPS mode
		if (!Boolean.getBoolean("watt.security.fips.mode")) {
			System.setProperty("com.entrust.toolkit.security.provider.Initializer.defaultMode", "MODE_ENTRUST_LAST");
		}
		
		boolean unlimitedPolicyFound = false;
		
		try {
			Initializer.assertVeryStrongCryptoAllowed();
			unlimitedPolicyFound = true;
			JournalLogger.logInfo(49, 25);
		} catch (Exception e) {
			JournalLogger.logWarning(50, 25);
		} catch (NoSuchMethodError nsme) {
			/**
			 *  The installed crypto library does not provide the check.
			 */
			JournalLogger.logInfo(51, 25);
		} 
		
		IaikSecureSocket.setUnlimitedPolicyFound(unlimitedPolicyFound);
		return unlimitedPolicyFound;
	}
	
	// use the V1 chain verifier of the Entrust toolkit
	private static void setEntrustProperties() {
		Config.setProperty("com.entrust.toolkit.chainVerifierV1", "true");
	}

	/**
	 * Initializes the dispatcher.
     * @return true if the dispatcher was initialized
     */
	private static boolean initDispatchFacade() {
		boolean status = false;
		try {
		    DispatchFacade.init();
		    status = true;
		} catch (Exception e) {
		}
		return status;
	}

    /**
     * called when server is normal mode
     */
    private static void startDispatchFacade() {
        try {
            DispatchFacade.start();
        } catch (Exception ce) {
            JournalLogger.logError(35, 25, ce);
        }
    }
    
	/**
	 * Initialize the Guaranteed Delivery Engine.
	 */
	private static void startGuaranteedDeliveryEngine() {
		  try{
			  // initialize the transaction context with the job directory
			  String jobDir = Config.getProperty("logs/jobsout", "watt.tx.jobdir");
			  TContext.init(jobDir);
		  } catch(com.wm.app.b2b.client.ServiceException e){
			  JournalLogger.logDebugPlus(3, 9998, 36, e);
		  }
	}


	/** Aborts pending server startup once remaining server facilities are
	 * initialized, and shuts down the server causing a server halt.
	 */
	public static void abort() {
		_abort = true;
	}

	/** Sets whether this server can listen for requests (set to false when key is invalid).
	 */
	public static void setListenersAvailable(boolean b) {
		gCanListen = b;
	}

	private String[] args;
	private static Object gStartupLock = new Object();
	private static IData sysInfoIData;
	private static IData sysInfoIDataWithLocalizedKeys;
	private static String sysInfoXML;
	private static String error = "";
	private static boolean _abort = false;
	private static Object gShutdownLock = new Object();	
	private static Object gSaveConfigLock = new Object();	
	static CronJob checkBack = null;
	
	// Single RepositoryManager instance
	private static RepositoryManagerImpl repoImpl;
	
	
	public static boolean isSafeBoot() {
		return isSafeBoot;
	}
	
	private static void setSafeBoot(String[] args) {
		// An explicit -safeboot argument (in any letter case) takes effect without consulting the
		// password sanity flag.
		for (int i = 0; i < args.length; i++) {
		    if (args[i].equalsIgnoreCase("-safeboot")) {
		        isSafeBoot = true;
		        return;
		    }
		}
		
		if(!OutboundPasswordAdministrator.getSanityFlag()){
			isSafeBoot = true;
		}
	}
	
	/**
	 * Sets the current thread's context ClassLoader to the application classloader.
	 */
	private void useApplicationClassLoader() {
		
		//Modify the system thread loader
		Thread.currentThread().setContextClassLoader(Application.getApplicationClassLoader());
	}
	
	/**
	 * Initiates shutdown of the server with a reason.
	 * 
	 * @param reason
	 *            reason for the shutdown
	 */
	public static void shutdown(String reason) {
		new Thread(new Shutdown(reason)).start();
	}
	
	/**
	 * Shutdown sequence used to shutdown the server and/or restart the server.
	 * 
	 * @param reason
	 *            reason for the shutdown
	 */
	public static void shutdownSequence(String reason) {
		// The shutdown lock together with the gRunning check makes repeated or concurrent calls
		// no-ops once the first one has finished; a second caller waits for the first.
		synchronized (gShutdownLock) {
			if (!gRunning)
				return;
			
			JournalLogger.logInfo(5, 14, reason);
			
			// Indicate that we're in shutdown mode here (some
			// processes will check for this).
			gInShutdown = true;
			
			// Below is the logic used to perform an orderly shutdown
			// of our modules.
			stopAcceptingNewRequests();
			
			// Each step is wrapped separately so that one failure does not prevent the remaining
			// steps from running.
			try {
				Scheduler.shutdown();
			} catch (Throwable e) {
			}
			
			try {
				PackageManager.runShutdownServices();
			} catch (Throwable e) {
			}
			try {
				SyncManager.shutdown();
			} catch (Throwable e) {
			}
			try {
				EventManager.shutdown();
			} catch (Throwable e) {
			}
			try {
				LicenseManager.terminate();
			} catch (Throwable e) {
			}
			try {
				CacheManager.terminate();
			} catch (Throwable e) {
			}
			try {
				ParsingManager.shutdown();
			} catch (Throwable e) {
			}
	
			try {
				TContext.shutdown(true);
			} catch (Throwable e) {
			}
			try {
				JMSSubsystem.getInstance().shutdown();
			} catch (Throwable e) {
			}
			try {
				DispatchFacade.shutDown();
			} catch (Throwable e) {
			}
			
			try {
				ClusterManager.shutdown();
			} catch (Throwable e) {
			}
			
			try {
				AuditLogManager.stop();
			} catch (Throwable e) {
			}
			
			try {
				RepositoryManager.getCurrent().shutdown();
			} catch (Throwable e) {
			}
			
			try {
				XARecoveryStore.shutdown();
			} catch (Throwable e) {
			}	
			
			try {
				SocketPoolManager.getCurrent().shutdown();
			} catch (Throwable e) {
			}	
			
			// Pool sensor must shutdown before pools are closed.
			try {
				// The thread pool sensor must stop before ThreadManager.shutdown closes the pools,
				// which is done last.
				ThreadPoolSensor.terminate();
			} catch (Throwable e) {
				}		
			
			// shutdown stat tracker
			try {
				if(ISMonEvtMgr.getInstance() != null) {
					ISMonEvtMgr.getInstance().shutdown();
				}
			} catch (Throwable e) {
			}
			
			//Shut reliable messaging storage
			try {
				ISReliableMessagingHelper.shutdownStorageManagers();
			}
			catch (Throwable e) {
			}
	
			// close any jdbc connections other than the server ones
			try {
				JDBCConnectionManager.close();
			} catch (Throwable e) {
			}
	
			try {
				ListenerAdmin.shutdown();
			} catch (Throwable t) {
			}
			
			try {
				repoImpl.shutdown();
			} catch (Throwable t) {
			}
			
			try {
				TimeoutManager.getInstance(0).cancel();
			} catch (Throwable t) {
			}
	
			// Close resources (opposite init order)
			try {
				LifecycleManager.close();
			} catch (Throwable t) {
			}
			
			try {
				InvokeManager.terminate();
			} catch (Throwable t) {
			}
	
			MTOMCachedFilesManager.current().setRunning(false);
	 		
			// we shutdown the listeners and set the listener manager to null so that they can be garbage collected.
			try{
				listenerManager.stop();
				listenerManager.getConfigctx().cleanupContexts();
				listenerManager.getConfigctx().terminate();
				listenerManager.destroy();
			}catch(Throwable t){
			}finally{
				// The field is cleared even when stop fails, so the listener objects can be
				// garbage collected.
				listenerManager = null;
			}
			
			try{
				// clean up the client factory
	            if (clientFactory != null) {
	                clientFactory.cleanup();
	            }
			}catch(Throwable t){}
            
			try {
				ScheduleManager.shutdown();
			} catch (Throwable t) {
			}
	
			// shut down remote HTTP publishing listener
			try {
				if(HTTPMessageHandler.getRemoteHTTPEventHandler() != null) {
					HTTPMessageHandler.getRemoteHTTPEventHandler().shutdown();
				}
			} catch (Throwable t) {
			}
			
			// shutdown derby system (embedded mode)
			try {
				// Derby reports a successful engine shutdown by throwing an SQLException, so the
				// exception here is expected and ignored.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (Throwable t) {
			}
			
			// shut down the cache manager configuration
			try {
				CacheManagerConfig.shutdown();
			} catch (Throwable t) {
			}
			
			try {
				QuiesceModeManager.getInstance().shutdown();
			} catch (Throwable t) {
			}
						
			// shutdown global variables manager 
			try{
				GlobalVariablesManager.shutdown();
			}catch(Throwable t){
			}
					
			try {
				SFTPClientManager.shutdown();
			} catch (Throwable t) {
			}
			
			try {
				UserManager.shutdown();
			} catch (Throwable t) {
			}
			
			try {
				HttpAuthManager.cleanup();
			} catch (Throwable t) {
			}
			
			// CSRF Guard shutdown
			try {
				CSRFGuardManager.shutdown();
			} catch (Throwable t) {
			}
			
			try {
				// shutdown the enterprise gateway objects.
				// alert processor	
				EnterpriseGatewayAlertProcessor.shutdown();
				EnterpriseGatewayRuleManager.shutdown();
			} catch (Throwable e) {
			}
	
			// The running flag is cleared and the server thread is woken before ThreadManager
			// shuts down, so run() can return while the pools are still winding down.
			setRunning(false);
			JournalLogger.logInfo(6, 14);
			
			// This matches the wait() on the server thread in run().
			synchronized (gServer) {
				gServer.notifyAll();
			}		
					
			// Stop the thread pool and task scheduler
			try {
				ThreadManager.shutdown();
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Instructs the Listeners registered with the server that they must now stop accepting 
	 * new requests. This method is intended to be called <em>before</em> a graceful or non-graceful shutdown 
	 * triggered from a <em>stopServer</em> invocation. 
	 */
	private static void stopAcceptingNewRequests() {
		// for each listener, stop accepting new requests
		
		try {
			ListenerAdmin.preShutdown();
		
		} catch (Throwable t) {
			JournalLogger.logWarning(65, 25);
			JournalLogger.logInfo(9998, 25, Strings.getErrorText(t,false));
		}
		
		/**
		 * Pause the scheduler.
		 */
		ScheduleManager.pause();
		
		/**
		 * Suspend all the integration triggers and JMS triggers
		 */
		try{
			// Triggers are suspended by invoking the administration services as the admin user;
			// the JMS triggers are suspended even when there is no trigger manager.
			Session ssn = new Session("Shutdown", 0, "Administrator");
			ssn.setUser(UserManager.adminUser);
			TriggerManager tm = TriggerManager.getDefault();
			Values data = new Values();
			data.put("triggerNameList", new String[] {"all"});
			if (tm != null) {
				 NSName suspTrig = NSName.create("wm.server.triggers:suspendTrigger");
				 ssn.invoke(UserManager.adminUser, suspTrig, data);
			}
			NSName suspJMS = NSName.create("wm.server.jms:suspendJMSTriggers");
			ssn.invoke(UserManager.adminUser, suspJMS, data);
		}catch(Throwable t){
			JournalLogger.logWarning(66, 25);
			JournalLogger.logInfo(9998, 25, Strings.getErrorText(t,false));
		}
		
	}
	
	/** 
	 * Registers a listener with the server.
	 * 
	 * @param l
	 *            listener to be added
	 */
	public static void addListener(ServerListenerIf l) {
		if (l == null) {
			throw new NullPointerException();
		}
		
		try {
			ListenerAdmin.registerListener(l, "WmRoot");
		} catch (Exception e) {
			JournalLogger.logDebugPlus(2, 20, 70, l.getKey(), e.getMessage());
		}
	}
	
	/** 
	 * Returns the keys of all enabled Server listeners
	 */
	public static Enumeration<String> getListenerKeys() {
		ServerListenerIf[]   listeners	= ListenerAdmin.listListeners();
		Vector<String>		    v				= new Vector<String>();
		
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				// Only enabled listeners are returned
				if (listeners[i].isEnabled()) {
					v.addElement(listeners[i].getKey());
				}
			}
		}
		return v.elements();
	}

	/** 
	 * Returns a specific listener
	 */
	public static ServerListenerIf getListener(String key) {
		return ListenerAdmin.getListener(key);
	}
	
	/** 
	 * Removes a listener from the server.  Your listener should
	 * have already been stoped prior to removing it.
	 * 
	 * @param key
	 *            Key of listener to remove
	 */
	public static void removeListener(String key) {
		// A null key is only logged; the lookup below still runs with null.
		if (key == null) {
			JournalLogger.logDebugPlus(3, 22, 70);
		}
		
		try {
			ServerListenerIf listener = ListenerAdmin.getListener(key);
			if (listener != null) {
				ListenerAdmin.unregisterListener(listener.getKey(),listener.getPackage());
			}
		} catch (Exception e) {
			JournalLogger.logDebugPlus(2, 21, 70, key, e.getMessage());
		}
	}
	
	/**
	 * Establishes all paths to directories or file resources at startup.
	 * 
	 * @param res
	 *            configured resources for the server
	 * @see Resources
	 */
	public static final void setResources(Resources res) {
		gResources = res;
	}

	/**
	 * Returns all paths to directories or file resources.
	 *  
	 * @return configured resources for the server
	 */
	public static final Resources getResources() {
		return gResources;
	}

	/**
	 * Returns the installation directory of this server.
	 *  
	 * @return home directory of the server
	 */
	public static final File getHomeDir() {
		return gResources.getRootDir();
	}

	/**
	 * Returns the configuration directory of this server.
	 *  
	 * @return server configuration directory
	 */
	public static final File getConfDir() {
		return gResources.getConfigDir();
	}
	
	/**
	 * Returns the path to the log directory.
	 *  
	 * @return log directory
	 */
	public static final File getLogDir() {
		return gResources.getLogDir();
	}

	/**
	 * Returns the path to the library directory.
	 *  
	 * @return library directory
	 */
	public static final File getLibDir() {
		return gResources.getLibDir();
	}
	
	/**
	 * Return the path of the datastore directory.
	 * @return The datastore directory
	 */
	public static final File getDatastoreDir() {
		return gResources.getDatastoreDir();
	}
	
    /**
     * Returns the path to the package hub directory.
     *
     * @return package hub directory
     */
	public static final File getPkgHubDir() {
		return gResources.getReplicateDir();
	}

    /**
     * Returns the path to the pipeline recovery directory.
     *
     * @return pipeline recovery directory
     */
	public static final File getPipelineDir() {
		return gResources.getPipelineDir();
	}
	/**
	 * Returns the path to the service log directory.
	 *
	 * @return service log directory
	 */
	public static final File getSvcLogDir() {
		return gResources.getLogServiceDir();
	}

	/**
	 * Always returns null.
	 *
	 * @return null
	 */
	public static final File getJobsinLogDir() {
		return null;
	}

	/**
	 * Always returns null.
	 *
	 * @return null
	 */
	public static final File getJobsoutLogDir() {
		return null;
	}

    /**
     * Returns the path to the replicate inbound directory.
     *
     */
    public static final File getPkgInDir() {
        return gResources.getReplicateInDir();
    }

    /**
     * Returns the path to the replicate outbound directory.
     *
     */
    public static final File getPkgOutDir() {
        return gResources.getReplicateOutDir();
    }

    /**
     * Returns the path to the replicate salvage directory.
     *
     */
    public static final File getPkgSalvageDir() {
        return gResources.getReplicateSaveDir();
    }

    /**
     * Returns the path to the replicate archive directory.
     *
     */
    public static final File getPkgArchiveDir() {
        return gResources.getReplicateArchiveDir();
    }

    /**
     * Returns the path to the replicate deployer directory.
     *
     */
    public static final File getPkgDeployerDir() {
        return gResources.getReplicateDeployerDir();
    }

	/**
	 * E-mail server shortcut.
	 * 
	 * @param subject
	 *            e-mail subject
	 * @param body
	 *            e-mail contents
	 */
	public static void sendMail(String subject, String body) {
		sendMail(gMailTo, subject, body);
	}

	/**
	 * E-mail server shortcut.
	 * 
	 * @param to
	 *            destination e-mail address
	 * @param subject
	 *            e-mail subject
	 * @param body
	 *            e-mail contents
	 */
	public static void sendMail(String to, String subject, String body) {
		sendMail(to, null, subject, body);
	}
	
    /**
     * E-mail server shortcut.
     * 
     * @param to
     *            destination e-mail address
     * @param from
     *            source e-mail address
     * @param subject
     *            e-mail subject
     * @param body
     *            e-mail contents
     */
	public static void sendMail(String to, String from, String subject, String body) {
		// The sender is resolved in this order: the caller's address, then the from-address
		// property, then that property with "@host" appended, and finally the server name.
		if (from == null || from.length() == 0) {
			// try the webMethods property for the from address
			String propFrom = Config.getProperty(EMAIL_FROM_PROPERTY);
			if (propFrom != null && propFrom.trim().length() > 0) {
				try {
					// use the property if it is a valid 'address'
					new InternetAddress(propFrom);
					from = propFrom;
				} catch (AddressException ae) {
					// try forming a valid address by appending the server host name.
					try {
						from = propFrom + "@" + Config.getLocalHost().getHostName();
						// Only the original property value is validated here, not the value with
						// "@host" appended, so any address error is caught above and this catch
						// block only handles a failed host lookup.
						new InternetAddress(propFrom);
					} catch (Exception e) {
						// no good
						from = null;
					}
				}
			}
			
			if (from == null) {
				// use the IS@host style of from address
				from = gServerName;			
			}
		}
		
		// Mail is silently dropped when no SMTP server or no recipient is configured.
		if (gSMTPServer == null || gSMTPServer.length() == 0) {
			return;
		}
		
		if (to == null || to.length() == 0) {
			return;
		}
		
		// schedule to run immediately.
		Scheduler.scheduleTask("Send Server Mail", new Mailer(gSMTPServer, gSMTPServerPort, to, from, subject, body), 0, 1);
	}
	
	/**
	 * A drop-in replacement for "new java.net.ServerSocket(port,backlog)".
	 * 
	 * @throws IOException
	 */
	public static ServerSocket getServerSocket(int port) throws IOException {
		return getServerSocket(port, 10);
	}

	/**
	 * A drop-in replacement for "new java.net.ServerSocket(port,backlog)".
	 * 
	 * @throws IOException
	 */
	
	public static ServerSocket getServerSocket(int port, int backlog)
			throws IOException {
		// gInet is null unless watt.server.inetaddress is set, in which case the socket binds to
		// all interfaces.
		return new ServerSocket( port, backlog, gInet);
	}
	
	/**
	 * Returns a list of current threads within the JVM.
	 * 
	 * @return list of current threads.
	 */
	public static Thread[] getThreadList() {
		// The array is sized at twice the estimated thread count so that threads started during
		// enumeration still fit; the result is trimmed to the number actually returned.
		int count = activeCount() * 2;
		Thread[] list = new Thread[count];
		int got = enumerate(list);

		Thread[] newList = new Thread[got];
		System.arraycopy(list, 0, newList, 0, got);

		return newList;
	}
	
	/**
	 * Converts a throwable into string form.
	 * 
	 * @param t
	 *            throwable to convert
	 * @return string representation of the throwable
	 */
	public static String getErrorText(Throwable t) {
		ByteOutputBuffer b = new ByteOutputBuffer();
		PrintWriter ps = new PrintWriter(b);

		t.printStackTrace(ps);
		ps.flush();
		
		// The bytes are decoded with the platform default charset.
		return new String(b.toByteArray());
	}
	
	public static void logError(String stackTrace, String message) {
		Statistics.addUnknownError();
		AuditLogManager.errorLog(stackTrace, message);
		JournalLogger.logDebugPlus(3, 9999, 48, message);
	}

	public static void logError(Throwable t) {
		Statistics.addUnknownError();
		AuditLogManager.errorLog(t);
		String m = t.getMessage();
		if (m == null || m.length() == 0) {
			JournalLogger.logDebugPlus(3, 9998, 48, t);
		} else {
			JournalLogger.logDebugPlus(3, 9999, 48, m);
		}
	}
	
	public static void logError(Throwable t, String message) {
		Statistics.addUnknownError();
		AuditLogManager.errorLog(message, t);
		JournalLogger.logDebugPlus(3, 9999, 48, message);
		JournalLogger.logDebugPlus(3, 9998, 48, t);
	}

	/**
	 * Initializes IP rules when the server starts up.
	 */
	final static void setupIPRules() {
		gIPAllow = new Vector<String>();
		gIPDeny = new Vector<String>();
		
		// if we deny, then we allow everything except the machine specified in the deny list
		// similarly we allow nothing in allow mode except the machine specified in the allow list
		String mode = Config.getProperty("include","watt.server.hostAccessMode");
		// Any value other than exactly "exclude" (including null or a different case) selects
		// include mode, where only the deny list is consulted; exclude mode consults only the
		// allow list.
		gAccessMode = (!"exclude".equals(mode)) ? true : false ;
		// Both lists are loaded, as saveConfiguration writes both back; connectAllowed consults
		// only the list of the active mode.
		addIPAccessRule(Config.getProperty("watt.server.hostDeny"), false);
		addIPAccessRule(Config.getProperty("watt.server.hostAllow"), true);
	}
	
	private final static String vectorToStringList(Vector<String> v) {
		String s = "";
		if (v == null || v.size() == 0) {
			return s;
		}
		
		for (int i = 0; i < v.size(); i ++) {
			// Elements are joined with commas and no trailing comma; for example, [a, b, c]
			// becomes "a,b,c".
			if( i < v.size() - 1) {
				s += v.elementAt(i) + ",";
			} else {
				s += v.elementAt(i);
			}
		}
		
		return s;
	}

	/**
	 * Automatically performed at startup, this method stores all files in the
	 * config directory (including subfolders).
	 */
	final static void saveConfigFiles() {
		File configDir = gResources.getConfigDir();
		File bkupDir = new File(configDir,"backup");
		// Backup files are overwritten on each save.
		if (!bkupDir.exists()) {
			bkupDir.mkdir();
		}
		
		try {
			String filenames[] = configDir.list();

			for (int i = 0; i < filenames.length; i++) {
				File curfile = new File(configDir, filenames[i]);

				if (curfile.isFile()) {
				
					InputStream in = new FileInputStream(curfile);
					File bkupfile = new File(bkupDir, filenames[i]);
					OutputStream out = new FileOutputStream(bkupfile);
	
					byte[] buf = new byte[256];
					int bytesread;
	
					while (true) {
						bytesread = in.read(buf);
						if (bytesread == -1) {
							break;
						}
	
						out.write(buf, 0, bytesread);
					}
	
					out.close();
					in.close();
				} else if (curfile.isDirectory()) {
					String absPath = curfile.getAbsolutePath();
					int idx = absPath.lastIndexOf(File.separatorChar);
					String child = absPath.substring(idx+1);
					// The backup directory itself is skipped to avoid copying it into itself.
					if (!child.equals("backup")) {
						File desDir = new File(bkupDir,child);
						FileUtil.copyTo(curfile, desDir);
					}
				}
			}
		} catch (IOException ex) {
		   return;
		}
		JournalLogger.logInfo(16, 25);
	}
	
	/**
	 * Saves all config parameters to disk.
	 */
	public final static void saveConfiguration() throws IOException {
		Properties backupConfig= null;
		// uses its own lock object rather than the shutdown lock
		
		synchronized (gSaveConfigLock) {
			// The lock stops concurrent saves from interleaving writes to server.cnf.
			try {
				String allowList = vectorToStringList(gIPAllow);
				String denyList = vectorToStringList(gIPDeny);
	
				Config.setProperty("watt.server.hostAllow", allowList);
				Config.setProperty("watt.server.hostDeny", denyList);
				Config.setProperty("watt.server.hostAccessMode",
						(gAccessMode) ? "include" : "exclude");
	
				/**
				 * Log IS Configuration Change if Indirect change
				 */
				if (isRunning()) {
					if (!Config.getProperty("watt.server.hostAllow").equals(allowList)) {
						if (AuditLogManager.isSecurityLogEnabled()) {
							// log CONFIG event for Allowed IPs
							AuditLogManager.securityLog(secEventType, "148", SUCCESS, new Object[] {"watt.server.hostAllow", allowList});
						}
					}
	
					if (!Config.getProperty("watt.server.hostDeny").equals(denyList)) {
						if (AuditLogManager.isSecurityLogEnabled()) {
							// log CONFIG event for Denied IPs
							AuditLogManager.securityLog(secEventType, "148", SUCCESS, new Object[] {"watt.server.hostDeny", denyList} );
						}
					}
				}
	
				// Get all the current properties that were set at start 
				// and since then including 'hidden' ones.
				Properties wattProps = new Properties();
				Properties sysProps = System.getProperties();
				Enumeration<Object> e = sysProps.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					// Only watt.* properties are written to the file, except watt.updateManager.*
					// and the cluster cache type.
					if (!key.startsWith("watt.updateManager") 
							&& !key.equals("watt.server.cluster.cacheType") 
							&& key.startsWith("watt."))
						wattProps.put(key, sysProps.get(key));
				}
	
				// The current file is read before it is truncated, so that a failed write can be
				// rolled back to it.
				backupConfig = getServerCNFProperties();
				File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
	
				FileOutputStream svrcnfOs = new FileOutputStream(confFile);
				SortedPropertiesWriter spw = new SortedPropertiesWriter(wattProps);
				spw.store(svrcnfOs, "webMethods Integration Server Configuration");
				svrcnfOs.close();
	
			} catch (Exception e) {
	
				JournalLogger.logDebug(9998, 27, e);
	
				// Restore the Old Config Properties
				if (backupConfig != null) {
					File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
					FileOutputStream svrcnfOs = new FileOutputStream(confFile);
					SortedPropertiesWriter spw = new SortedPropertiesWriter(backupConfig);
					spw.store(svrcnfOs, "webMethods Integration Server Configuration");
					svrcnfOs.close();
				}
				throw new IOException(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Obtain a copy of the current server.cnf file config contents.
	 * 
	 * @return A properties copy of the config file or null.
	 */
	private static Properties getServerCNFProperties() {
		Properties p = null;
		try {
			File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
			if (confFile.exists()) {
				p = new Properties();
				FileInputStream fis = new FileInputStream(confFile);
				p.load(fis);
				fis.close();
			}
		} catch (Exception e) {
		}
		return p;
	}
	
	/**
	 * Loads stored configuration from the configuration file and sets any
	 * missing property values with their corresponding defaults.
	 */
	public final static void loadConfiguration() {
		try {
			File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
			// On a first start, defaults go straight into the system properties and a new
			// server.cnf is written.
			if (!confFile.exists()) {
				// copy over the default configurations
				Properties p = System.getProperties();
				Map<String, String> defProps = ServerConfiguration.getDefaults(gResources);
				p.putAll(defProps);
				saveConfiguration();
			} else {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(confFile);
				Map<String, String> defProps = ServerConfiguration.getDefaults(gResources);
				p.load(fis);
	
				fis.close();
				String key, key1;
				Object val;
	
				// use this property names and values
				Enumeration<Object> e = p.keys();
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					key1 = "";
					val = p.get(key);
					// These three keys are also copied under the name the crypto library reads;
					// the watt.* name is kept as well.
					if (key.equals("watt.ssl.iaik.serverAllowUnboundRenegotiate")) {
						key1 = "iaik.security.ssl.serverAllowUnboundRenegotiate";
						Config.setProperty(key1, val);
					} else if (key.equals("watt.ssl.iaik.clientAllowUnboundRenegotiate")) {
						key1 = "iaik.security.ssl.clientAllowUnboundRenegotiate";
						Config.setProperty(key1, val);
					} else if (key.equals("watt.ssl.entrust.toolkit.ssl.fragmentblockcipher")) {
						key1 = "com.entrust.toolkit.ssl.fragmentblockcipher";
						Config.setProperty(key1, val);
					} 
					Config.setProperty(key, val);
				}
				
				// Check for any missing config values and put in the defaults.
				boolean needSave = false;
				// Default keys missing from an existing file are filled in and the file is saved
				// again. The IP rules are built first because saveConfiguration writes them.
				for (String name : defProps.keySet()) {
					if (Config.getProperty(name) == null) {
						Config.setProperty(name, defProps.get(name));
						needSave = true;
					}
				}
				if (needSave) {
					setupIPRules();
					saveConfiguration();
				}
			}
		} catch (IOException e) {
			JournalLogger.logDebugPlus(3, 9998, 27, e);
		}

		// This runs even when loading failed, so the configuration is always processed.
		Config.processProperties();
	}

	/**
	 * Checks several configuration parameters at startup.
	 */
	public final static void checkProperties() {
		try {
			gServerName = "Integration-Server@" + Config.getLocalHost().getHostName();
		} catch (Exception e) {
			JournalLogger.logError(9, 14);
		}

		gLazyEval = new Boolean(Config.getProperty("false", "watt.server.service.lazyEval")).booleanValue();
		
		// Check for a local interface to bind against
		try {
			String localIf = Config.getProperty("watt.server.inetaddress");
			if (!Strings.isEmpty(localIf)) {
				gInet = InetAddress.getByName(localIf);
			}
		} catch (Exception e) {
		}

		// Defaults to "localhost" when the property is absent.
		gSMTPServer = Config.getProperty(gSMTPServer, "watt.server.smtpServer");
		gSMTPServerPort = Config.getProperty("watt.server.smtpServerPort");
		
		// clean up the server port
		if (gSMTPServerPort != null && gSMTPServerPort.length() > 0) {
			try {
				// A port that is not numeric is discarded, and the Mailer gets null.
				new Integer(gSMTPServerPort);
			} catch (Exception e) {
				gSMTPServerPort = null;
			}
		}
		
		gMailTo = Config.getProperty(gMailTo, "watt.server.errorMail");

		try {
			String tenc = Config.getProperty("watt.server.fileEncoding");
			if (tenc != null && tenc.trim().length() > 0) {
				// Decoding zero bytes is a cheap way to check that the charset name is supported;
				// an unsupported name is removed so the default applies.
				new String(new byte[0], tenc);
			}
		} catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.fileEncoding");
			JournalLogger.logCritical(12, 14);
		}

		try {
			String tenc = Config.getProperty("watt.server.netEncoding");
			if (tenc != null && tenc.trim().length() > 0) {
				new String(new byte[0], tenc);
			}
		} catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.netEncoding");
			JournalLogger.logCritical(13, 14);
		}

		try {
			String tenc = Config.getProperty("watt.server.logEncoding");
			if (tenc != null && tenc.trim().length() > 0) {
				new String(new byte[0], tenc);
			}
		} catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.logEncoding");
			JournalLogger.logCritical(14, 14);
		}

		try {
			String tenc = Config.getProperty("watt.server.xml.encoding");
			if (tenc != null && tenc.trim().length() > 0) {
				new String(new byte[0], tenc);
			}
		} catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.xml.encoding");
			JournalLogger.logWarning(63, 14);
		}		
	}

	final static void updateKey(boolean isAdminChange, String newLicenseKeyFile) {
		String keyFile = Server.getConfDir().getAbsolutePath() + File.separator	+ "licenseKey.xml";
		// During startup, a licence file that cannot be written only produces a warning.
		if (!isAdminChange) {
		    try {
		        File licKeyFile = new File(keyFile).getCanonicalFile();
		        if (licKeyFile != null && !licKeyFile.canWrite()) {
			        JournalLogger.logWarning(9, 1);
			    }
		    } catch (IOException e) {}
		}
		try {
			// An administrator's change copies the new key over licenseKey.xml, but only if the
			// destination can be written; copy failures are ignored and the existing key is
			// reloaded.
			if (isAdminChange) {
				File src = new File(newLicenseKeyFile).getCanonicalFile();
				File dest = new File(keyFile).getCanonicalFile();
				if (dest.canWrite()) {
					byte[] buf = Files.readFully(src);
					Files.write(dest, buf);
				}
			}
		} catch (IOException e) {
		}
		
		KeyInfo.setKeyInfo(keyFile);
		checkKey(false);
	}

	public final static void setLicenseKeyFile(String licenseKeyFile) {
		updateKey(true, licenseKeyFile);
		
		// Performs additional initializations after the license key is changed at runtime.
		
		// Initialize Clustering here if the clustering license has been added to the key at runtime.
		ClusterManager.setClusteringLicensed(KeyInfo.getISComponentInfo().isClusteringLicensed());
        
		
		// Initialize Pub-Sub if previously not initialized
		if (KeyInfo.getISComponentInfo().isPubSubLicensed() && !dispatcherCorrectlyInit){
			// A dispatcher that failed or was never licensed at startup is retried once a key that
			// licenses it is installed.
			dispatcherCorrectlyInit = initDispatchFacade();
		    if (dispatcherCorrectlyInit)
		        startDispatchFacade();
		}
		
        // Initialize GD Engine if previously not initialized
        if(KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed() && !isGDRunning)
        {
            startGuaranteedDeliveryEngine();
            isGDRunning = true;
            // Turn on GD Log here if the server is first started without GD license
            AuditLogManager.setGDLogLicensed(true);
        }
        
        // set the Security Audit Log license
        AuditLogManager.setSecurityLogLicensed(KeyInfo.getISComponentInfo().isSecurityAuditingLicensed());
        
		// start non-started internal and reverse invoke listeners
		// when the Enterprise Gateway license is present
		if (KeyInfo.getISComponentInfo().isEnterpriseGatewayLicensed()) {
			ServerListenerIf[] listeners = ListenerAdmin.listListeners();
			// With the Enterprise Gateway licence, internal and reverse-invoke HTTP listeners that
			// are not yet listening are enabled and started.
			for (ServerListenerIf listener : listeners) {
				if (listener instanceof HTTPServerListenerIf 
						&& (((HTTPServerListenerIf)listener).isRegularInternalListener()
							|| ((HTTPServerListenerIf)listener).isReverseInvokeInternalListener() 
							|| ((HTTPServerListenerIf)listener).isReverseInvokeListener())
						&& !listener.isListening()) {
                    
					listener.setEnabled(true);
					// get manager to start listeners
                    ListenerManager listenerManager = ListenerAdmin.getManagerByListener(listener.getKey());
                    if (listenerManager != null) {
                        listenerManager.startListener(listener);
                    }
                }
			}
		}

		PackageLicenseManager.handleNewKeys();
	}
	
	/**
	 * Tell whether or not we are currently running within the context of an integration Live container
	 * @return true if running within Integration Live, false otherwise
	 */
	public static boolean inILive() {
		// The result is computed lazily and cached: -1 means not yet checked, 1 means true and 0
		// means false.
		if (isInILive == -1) {
			try {
				Class.forName("com.zallador.is.integrationlive.mapping.IntegrationLiveApplicationMapping");
				isInILive = 1;
			} catch (ClassNotFoundException e) {
				isInILive = 0;
			}
		}
		return isInILive == 1;
	}
	
	/**
	 * Tell whether or not we are currently running as an Integration Agent
	 * An Integration Agent is detected by dc related packages absence
	 * @return true if running as an Integration Agent, false otherwise
	 */
	public static boolean isIntegrationAgent() {
		if (isIntegrationAgent == -1) {
			String home = System.getProperty("watt.server.homeDir", ".");
			Resources res = new Resources(home, false);
			// The agent case is detected only when all seven listed packages are missing; if any
			// one is present, the result is false.
			if (!res.getPackageDir("WmARTExtDC").exists() &&
				!res.getPackageDir("WmAssetPublisher").exists() &&
				!res.getPackageDir("WmISExtDC").exists() &&
				!res.getPackageDir("WmTomcat").exists() &&
				!res.getPackageDir("WmVCS").exists() &&
				!res.getPackageDir("WmWin32").exists() &&
				!res.getPackageDir("WmXSLT").exists()) {
				isIntegrationAgent = 1;
			} else {
				isIntegrationAgent = 0;
			}
		}
		return isIntegrationAgent == 1;
	}
	
	final static void checkKey(boolean shutdown) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.EmailMessageBundle");
		ComponentInfo 	componentInfo	= null;
		String componentName = null;
		Date expiryDate = null;
		boolean expired = false;
		
		// Get component info from KeyInfo
		List<ComponentInfo> components = KeyInfo.getComponentInfo();

		// If the key is null
		if(components == null || components.size() == 0) {
			scheduleShutdownOrShutdownNow(2, 1, new String[] {"Integration Server"}, bundle, shutdown);
		} else {
			// If Integration Server component present 
			if(!KeyInfo.isISComponentPresent()) {
				scheduleShutdownOrShutdownNow(11, 1, null, bundle, shutdown);
			}
		}

		// nothing more to check without components
		if (components == null) {
			return;
		}

		Iterator<ComponentInfo> iter = components.iterator();
		// isISExpired stays true unless a ProductInfo component is found that has not expired;
		// only then, with no version mismatch, is the pending shutdown cancelled.
		boolean isISExpired = true;
		boolean isISVersionMismatch = false;

		while (iter.hasNext()) {
			componentInfo = iter.next();
			componentName = componentInfo.getComponentName();
			// When the expiry query is not supported, the values from the previous component are
			// carried over.
			try {
				expired = componentInfo.isExpired();
				expiryDate = componentInfo.getExpiryDate();
			} catch (OperationNotSupportedException e) {
			} 
			
			//check if ProductInfo component expired
			if ("ProductInfo".equals(componentName)) {
				try {
					expired = componentInfo.isExpired();
					expiryDate = componentInfo.getExpiryDate();
				} catch (OperationNotSupportedException e) {
				} 

				if (expired) {
					scheduleShutdownOrShutdownNow(2, 1, new String[] {"Integration Server"}, bundle, shutdown);
					continue;
				} else {
					isISExpired = false;
					sendNotificationIfNearExpiry(expiryDate, bundle, "Integration Server");
					continue;
				}
			}

			// If component is IS, check for valid version 
			if("Integration Server".equals(componentName)) {
				if(!KeyInfo.isCorrectVersion()) {
					String[] msgParams = {((ISComponentInfo)componentInfo).getISVersion(), Build.getVersion() };
					scheduleShutdownOrShutdownNow(10, 1, msgParams, bundle, shutdown);
					isISVersionMismatch = true;
				}
				continue;
			} 			

			// if expired, we don't proceed to check if its nearing expiry. 
			if (expired) {
				continue;
			} else {
				sendNotificationIfNearExpiry(expiryDate, bundle, componentName);
			}
		}

		if(!isISExpired && !isISVersionMismatch) {
			if(checkBack!=null) {
				Scheduler.cancelTask(checkBack);
				checkBack = null;
			}
		} 
	}
	
	private final static void scheduleShutdownOrShutdownNow(int code, int facility, String[] msgParams, ResourceBundle bundle, boolean shutdown) {
		// The first problem logs a message and schedules a recheck 30 minutes later (1,800,000
		// ms). Only a later call with shutdown set to true, made while a recheck is already
		// pending, actually stops the server.
		if (checkBack==null) {
			JournalLogger.logCritical(code, facility, msgParams);
			JournalLogger.logCritical(4, 1);
			scheduleRecheckKey(bundle);
		} else if (shutdown){
			performShutDown(bundle);
		}
	}
	
	private final static void scheduleRecheckKey(ResourceBundle bundle) {
		String subject, body;
		subject = bundle.getString(EmailMessageBundle.INVALID_SVRKEY_SUBJECT);
		body = bundle.getString(EmailMessageBundle.INVALID_SVRKEY_BODY);
		sendMail(subject, body);
		checkBack = Scheduler.scheduleTask("Key Check", 
				new KeyShutdown(), System.currentTimeMillis() + 30*60*1000);
	}
	
	private final static void performShutDown(ResourceBundle bundle) {
		String subject, body;
		subject = bundle.getString(EmailMessageBundle.INVALID_SVRKEY_SUBJECT);
		body = bundle.getString(EmailMessageBundle.SVR_SHUTDOWN_BODY);
		sendMail(subject, body);
		Server.shutdown("No valid key was found.");
	}
	
	private final static void sendNotificationIfNearExpiry(Date date, ResourceBundle bundle, String componentName) {
		if(date == null) return;
		long willExpire = date.getTime() - System.currentTimeMillis();
		// Integer division rounds toward zero; for example, 29.9 days remaining is reported as 29.
		// A date that has already passed gives zero or a negative count, which also triggers the
		// notice.
		long days = (willExpire) / (24*60*60*1000);
		if (days < 30) {
			String subject = bundle.getString(EmailMessageBundle.EXPIRE_SVRKEY_SUBJECT);
			String body = bundle.getString(EmailMessageBundle.EXPIRE_SVRKEY_BODY);
			Object[] subs = new Object[] {componentName, new Long(days).toString()};
			subject  = MessageFormat.format(subject, subs);
			body  = MessageFormat.format(body, subs);
			sendMail(subject, body);
			String[] params = new String[] {componentName, new Long(days).toString()};
			JournalLogger.logCritical(3, 1, params);
		}
	}
	
	private final static void logUnlicensedFuncs() {
	
		IData licensedFuncs = KeyInfo.getISComponentInfo().getLicenseInfo();
		IDataCursor licensedFuncsCursor = licensedFuncs.getCursor();
		String key = null;
		
		// An empty licence map produces no warnings.
		if(!licensedFuncsCursor.first()){
			return;
		}
		
		do{
			key = licensedFuncsCursor.getKey();
			// Only features whose value is exactly the string "false" are logged as unlicensed.
			if ("false".equals(licensedFuncsCursor.getValue())){
				JournalLogger.logWarning(8, 1, LicMessage.getMessage(key));
			}		
		}while(licensedFuncsCursor.next());
	}
	/**
	 * Returns <code>true</code> if the server is running.
	 * 
	 * @return <code>true</code> if the server is running
	 */
	public static final boolean isRunning() {
		return gRunning;
	}

	/**
	 * Returns <code>true</code> if we are in the middle of shutdown.
	 * 
	 * @return <code>true</code> if the server is shutting down
	 */
	
	public static final boolean isShuttingDown() {
		return gInShutdown;
	}

	/**
	 * Returns <code>true</code> if lazy evaluation of service
	 * parameters/pipeline variables is set.
	 * 
	 * @return <code>true</code> if lazy evaluation is set
	 */
	public static final boolean isLazyEval() {
		return gLazyEval;
	}

	/**
	 * Indicates if server is restarting.
	 * 
	 * @return <code>true</code> if the server needs to be restarted
	 */
	public static final boolean restart() {
		return gRestart;
	}

	private final static void setRunning(boolean flag) {
		gRunning = flag;
		// sag.is.status shows the state to code that reads system properties.
		if(flag == true){
			System.setProperty("sag.is.status", "started");
		}else{
			System.setProperty("sag.is.status", "shutdown");
		}
	}

	/**
	 * Restarts server by first shutting it down.
	 */
	public final static void bounce() {
		// The restart flag is set before shutdown so that restart() reports true while shutdown
		// runs.
		gRestart = true;
		Server.shutdown("Restarting.");
	}

	/**
	 * Returns <code>true</code> if the server in in "include" access mode.
	 * 
	 * @return <code>true</code> if in "include" access mode
	 * @see #setIPAccessMode
	 */
	public static final boolean getIPAccessMode() {
		return gAccessMode;
	}

	/**
	 * Sets the access mode (i.e., allow-only or deny-only) for the server.
	 * 
	 * @param accessMode
	 *            <code>true</code> for "include" accessMode; <code>false</code>
	 *            for "exclude" accessMode
	 */
	public static final void setIPAccessMode(boolean accessMode) {
		gAccessMode = accessMode;
	}

	/**
	 * Deletes the given IP access rule for the specified pattern.
	 * 
	 * @param hostMatch
	 *            pattern to match hosts
	 * @param allowed
	 *            whether to deny for a match (false) or allow for a match (true)
	 */
	public static final void deleteIPAccessRule(String hostMatch, boolean allowed) {
		if (allowed) {
			// Removal lower-cases the pattern to match how entries were stored, but it does not
			// trim, so a pattern with surrounding spaces will not match.
			gIPAllow.removeElement(hostMatch.toLowerCase());
		} else {
			gIPDeny.removeElement(hostMatch.toLowerCase());
		}
	}

	/**
	 * Adds the given IP access rule for the specified pattern.
	 * 
	 * @param hostMatch
	 *            pattern to match hosts
	 * @param allowed
	 *            whether to deny for a match (false) or allow for a match (true)
	 */
	public static final void addIPAccessRule(String hostMatch, boolean allowed) {
		if (hostMatch == null) {
			return;
		}
		
		StringTokenizer st = new StringTokenizer(hostMatch, ",");
		while (st.hasMoreTokens()) {
			// Tokens are trimmed and lower-cased so duplicates differing only in case or spacing
			// collapse, and so they match the lower-cased host name in connectAllowed.
			String nextHost = st.nextToken().trim().toLowerCase();
			if (allowed) {
				// make it unique
				if (gIPAllow.indexOf(nextHost) == -1) {
					gIPAllow.addElement(nextHost.toLowerCase());
					JournalLogger.logDebugPlus(2, 10, 14, nextHost);
				}
			} else {
				// make it unique
				if (gIPDeny.indexOf(nextHost) == -1) {
					gIPDeny.addElement(nextHost.toLowerCase());
					JournalLogger.logDebugPlus(2, 11, 14, nextHost);
				}
			}
		}
	}
	
	/**
	 * Retrieve the Axis Configuration Context for the Server
	 * 
	 * @return
	 */
	public static ConfigurationContext getAxisConfigContext() {
		return configContext;
	}
	
	/**
	 * Retrieve the client-side Axis Configuration Context for the Server
	 * 
	 * @return
	 */
	public static ConfigurationContext getClientAxisConfigContext() {
		return clientConfigContext;
	}
	
	/**
	 * Retrieve the Axis Client Factory for the client-side
	 * 
	 * @return
	 * @throws WSClientException 
	 */
	public static AbstractClientFactory getAxisClientFactory() throws WSClientException {
		return clientFactory;
	}

	/**
	 * Get the path to the Axis config repository area
	 * @return
	 */
	public static String getAxisRepoPath() {
		String configRoot = getConfDir().getAbsolutePath();
		return configRoot + File.separator + "wss";
	}
	
	/**
	 * Returns a list of all hosts allowed to make connections.
	 * 
	 * @return list of all hosts allowed to make connections
	 */
	public static final Vector<String> getIPAllow() {
		return gIPAllow;
	}

	/**
	 * Returns list of all hosts denied access to connect to the server.
	 * 
	 * @return list of all hosts denied access
	 */
	public static final Vector<String> getIPDeny() {
		return gIPDeny;
	}

	/**
	 * Tells our network server objects that someone wants to
	 * initiate a connection request.
	 * 
	 * @param conn
	 *            incoming socket connection
	 */
	public static final boolean connectAllowed(Socket conn) {
		InetAddress		client = conn.getInetAddress();
		
		return connectAllowed(client, client.getHostAddress());
	}
	
	/**
	 * Tells our network server objects that someone wants to
	 * initiate a connection request.
	 * 
	 * @param host
	 *            host name
	 * @param addr
	 *            IP address in raw form
	 */
	public static final boolean connectAllowed(String host, byte[] addr) {
		// Only the first four bytes are read, so the dotted form assumes an IPv4 address; a
		// shorter array throws ArrayIndexOutOfBoundsException.
		String address = ((addr[0] & 0xff) + "." +
				(addr[1] & 0xff) + "." +
				(addr[2] & 0xff) + "." +
				(addr[3] & 0xff));

		try {
	    	return connectAllowed(InetAddress.getByName(host), address);
		} catch (UnknownHostException uhe) {
			try {
				// When the name does not resolve, the raw address is paired with the given name so
				// the rules can still be matched without a lookup.
				return connectAllowed(InetAddress.getByAddress(host, addr), address);
			} catch (UnknownHostException e) {
				return false;
			}
		}
	}
	
	/** Tells our network server objects that someone wants to
	 	initiate a connection request.
	 */
	public static final boolean connectAllowed(InetAddress iAddress) {
		return connectAllowed(iAddress, iAddress.getHostAddress());
	}
	
	/** Tells our network server objects that someone wants to
	 	initiate a connection request.
	 */
	protected static final boolean connectAllowed(InetAddress hostInet, String address) {
		// In include mode an empty deny list admits every host; in exclude mode an empty allow
		// list admits none. Each entry is tried against both the lower-cased host name and the
		// dotted address.
		if (gAccessMode) {
			// Check against the deny list
			if (gIPDeny.size() > 0) {
				// Host name lookup is done once per call and only when there are rules to check,
				// since it may involve a reverse DNS query.
				String host = hostInet.getHostName();
				
				for (int i = 0; i < gIPDeny.size(); i++) {
					StringMatcher sm = new StringMatcher(gIPDeny.elementAt(i));
					
					if (sm.match(host.toLowerCase()) || sm.match(address)) {
						// found a match in our deny list, we don't allow the connection!
						return false;
					}
				}
			}
			
			// the host wasn't specifically excluded, so we allow the connection
			return true;
		}
		
		// Check against the allow list
		// No hosts in the list means, do not grant permissions
		if (gIPAllow.size() > 0) {
			String host = hostInet.getHostName();
			
			for (int i = 0; i < gIPAllow.size(); i++) {
				StringMatcher sm = new StringMatcher(gIPAllow.elementAt(i));
				
				if (sm.match(host.toLowerCase()) || sm.match(address)) {
					return true;
				}
			}
		}
		
		// the host wasn't specifically included, so we deny the connection
		return false;
	}
    
    public static String getProcessId() {
        String processId = ManagementFactory.getRuntimeMXBean().getName();
        // The JVM name usually has the form "pid@host"; for example, "1234@srv" gives "1234". If
        // there is no "@", the name is returned unchanged.
        if(processId != null && processId.indexOf('@') != -1 ) {
            processId= processId.substring(0, processId.indexOf('@'));
        }
        return processId;
    }

}
