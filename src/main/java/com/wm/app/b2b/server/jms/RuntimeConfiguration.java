package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.dispatcher.BrokerDetector;
import com.wm.app.b2b.server.dispatcher.UMDetector;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

/**
 * 
 * runtime configuration information, access to the connection aliases and hides collaboration with the configuration i/o classes for
 * persistence.
 *
 */
public class RuntimeConfiguration {

	/**
	 * Main store for the connection aliases. Accesses have to be synchronized to our lock.
	 */
	private HashMap<String, ConnectionAlias> _connectionAliases = new HashMap<String, ConnectionAlias>();
	/**
	 * Lock for our collection of connection aliases.
	 */
	private Object _readLock = new Object();

	/**
	 * static default helper class for configuration persistence.
	 */
	private ConfigurationIO _jmsConfig = new ConfigurationIO();

	private ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture _monitorHandle;
	private boolean _started = false;

	private static final int MONITOR_MODE = 0; // Ping, start and monitor the aliases each monitor period.
	private static final int RETRY_MODE = 1; // Retry failed connections each retry period.
	private static final int CANCEL_MODE = 9; // Stop monitoring and attempting connections

	// Period in seconds between connection retries.
	private static final String RETRY_PERIOD_PROPERTY = "watt.server.jms.connection.retryPeriod";
	private static final int RETRY_PERIOD_DEFAULT = 20;
	private static final int RETRY_PERIOD = Config.getPositiveIntProperty(RETRY_PERIOD_DEFAULT, RETRY_PERIOD_PROPERTY);

	private static final String PING_PERIOD_PROPERTY = "watt.server.jms.connection.pingPeriod";
	private static final int PING_PERIOD_DEFAULT = 5 * 60;
	private static final int PING_PERIOD = Config.getPositiveIntProperty(PING_PERIOD_DEFAULT, PING_PERIOD_PROPERTY);

	// Period in seconds between monitor runs.
	private static final String MONITOR_PERIOD_PROPERTY = "watt.server.jms.connection.monitorPeriod";
	private static final int MONITOR_PERIOD_DEFAULT = 45;
	private static final int MONITOR_PERIOD = Config.getPositiveIntProperty(MONITOR_PERIOD_DEFAULT, MONITOR_PERIOD_PROPERTY);

	public static final String DEFAULT_CONNECTION_ALIAS = "DEFAULT_IS_JMS_CONNECTION"; // alias Name
	public static final String DEFAULT_CLIENT_ID = "DEFAULT_IS_JMS_CLIENT";
	public static final String DEFAULT_CLIENT_GROUP = "IS-JMS";

	public static final String DEFAULT_PE_CONNECTION_ALIAS = "PE_NONTRANSACTIONAL_ALIAS";

	public static final String DEFAULT_JMS_ALIAS_DESC = "system generated JMS connection alias";
	public static final String DEFAULT_IS_JNDI_PROVIDER = "DEFAULT_IS_JNDI_PROVIDER"; // JNDI alias name
	public static final String DEFAULT_IS_JNDI_PROVIDER_DESC = "system generated JNDI provider alias";
	public static final String DEFAULT_IS_JMS_CONNECTIONFACTORY_LOOKUP_NAME = "local_um";

	private static final String secEventType = "CONFIGURATION";
	private static final String SUCCESS = "SUCCESS";

	private boolean _debug = false;

	RuntimeConfiguration() {
		if (_jmsConfig.isConfigured()) {

			// we have a configuration, load them up and add to cache
			// and start each connection

			ConnectionAlias[] aliases = _jmsConfig.loadJMSConfiguration();
			if (aliases != null) {
				for (int i = 0; i < aliases.length; i++) {
					try {
						addToCache(aliases[i]);
						// In quiesce mode the alias is added to the cache first and disabled
						// afterwards, so the startup call below skips it. If addToCache throws,
						// the error is logged and the remaining aliases are still loaded.
						if (QuiesceModeManager.getInstance().isQuiesceMode()) {
							//disable to allow server to start in quiesce mode, all aliases are loaded in disabled state
							aliases[i].setEnabled(false);
						}
					} catch (Exception ex) {
						JournalLogger.logError(3, 134, ex);
					}
				}
				// continue deferred startup processing..
				startup();
			}

			// The listener is registered only when a stored configuration exists. When no
			// configuration exists, the default aliases are created and no listener is added.
			PackageListener packageListener = new PackageListenerImpl();
			PackageManager.addPackageListener(packageListener);

		} else {

			JournalLogger.logDebug(10, 134);
			createDefaultConnectionAlias();
		}
	}

	/**
	 * store each connection with this method as we add them, passing in an IData composite as input.
	 * 
	 * @param associationType
	 * @param data
	 * @throws Exception
	 */
	public void createConnectionAlias(int associationType, IData data) throws Exception {
		ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(associationType, data);

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "266", SUCCESS, new Object[] { newAlias.getName() });
		}
		// Lock order is _connectionAliases first, then _readLock inside. Code that writes to the
		// map takes both locks, while getSortedConnectionAliases takes only _readLock.
		synchronized (_connectionAliases) {
			addToCache(newAlias);
			//store this new alias to file.  
			if (QuiesceModeManager.getInstance().isQuiesceMode()) {
				// In quiesce mode only this alias is written out, with operation code 1. Otherwise
				// the whole sorted set is rewritten.
				_jmsConfig.storeSingleAliasConfiguration(newAlias, 1);
			} else {
				//store all the aliases
				_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
			}

			// startup() reschedules the monitor every time, so each new alias also restarts the
			// monitor timer.
			startup();
		}

		// The WSD refresh happens outside the lock, and only once the server is running.
		if (Server.isRunning()) {
			newAlias.refreshWSD();
		}
	}

	public void createDefaultConnectionAliasIfNone() {

		synchronized (_connectionAliases) {
			if (!_connectionAliases.containsKey(DEFAULT_CONNECTION_ALIAS)) {
				createDefaultConnectionAlias();
			}
		}
	}

	private String getUniqueID() {
		UUID uuid = UUID.randomUUID();
		// For example, a UUID "1a2b-..." becomes "IS1a2b_...". The dashes are replaced and the
		// prefix is added.
		return "IS" + uuid.toString().replace("-", "_");
	}

	/**
	 * A UM configuration wins. When neither UM nor a Broker is configured, the default is still
	 * UM.
	 */
	private void createDefaultConnectionAlias() {

		UMDetector umDetector = UMDetector.getInstance();
		if (umDetector.isUMConfigured()) {
			createDefaultUMConnectionAlias();
		} else {

			BrokerDetector brokerDetector = BrokerDetector.getInstance();
			if (brokerDetector.isBrokerConfigured()) {
				createDefaultBrokerConnectionAlias();
			} else {
				/* when neither umdetector nor brokerdetector is available then do UM Configuration */
				createDefaultUMConnectionAlias();
			}
		}
	}

	private void createDefaultUMConnectionAlias() {

		UMDetector umDetector = UMDetector.getInstance();
		String jndiHost = umDetector.getHost();

		// A host of null falls back to localhost on port 9000.
		if (jndiHost == null) {
			jndiHost = "localhost:9000";
		}
		if (_debug) {
			System.out.println("RuntimeConfiguration.createDefaultUMConnectionAlias(), Creating Default JMS Alias for UM, jndiHost: " + jndiHost);
		}

		// first a default jndi provider

		JNDIConfigurationManager jndiConfig = JNDIConfigurationManager.getInstance();

		Properties jndiProp = new Properties();

		try {
			// If setting up the JNDI provider fails, the error is logged and both JMS aliases are
			// still created; they refer to the provider by name.
			jndiProp.setProperty(Context.PROVIDER_URL, umDetector.getRealmURL());
			jndiProp.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
			jndiConfig.setJNDIConfiguration(DEFAULT_IS_JNDI_PROVIDER, jndiProp, DEFAULT_IS_JNDI_PROVIDER_DESC);

		} catch (Exception ex) {
			Server.logError(ex);
		}

		// jms alias set to use this jndi provider
		try {
			IData input = IDataFactory.create();
			IDataCursor ic = input.getCursor();

			IDataUtil.put(ic, "aliasName", DEFAULT_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", DEFAULT_CLIENT_ID);
			IDataUtil.put(ic, "transactionType", 0);
			IDataUtil.put(ic, "jndi_jndiAliasName", DEFAULT_IS_JNDI_PROVIDER);
			IDataUtil.put(ic, "jndi_connectionFactoryLookupName", DEFAULT_IS_JMS_CONNECTIONFACTORY_LOOKUP_NAME);
			// Both default UM aliases are created disabled. The PE alias gets a random client ID
			// so it does not clash with the default alias's fixed ID.
			IDataUtil.put(ic, "enabled", String.valueOf(false));
			IDataUtil.put(ic, "systemGenerated", String.valueOf(true));
			IDataUtil.put(ic, "csqDrainInOrder", String.valueOf(true));
			IDataUtil.put(ic, "manageDestinations", String.valueOf(true));

			ic.destroy();

			createConnectionAlias(0, input);
		} catch (Exception ex) {
			Server.logError(ex);
		}

		try {
			IData input = IDataFactory.create();
			IDataCursor ic = input.getCursor();

			IDataUtil.put(ic, "aliasName", DEFAULT_PE_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", getUniqueID());
			IDataUtil.put(ic, "transactionType", 0);
			IDataUtil.put(ic, "jndi_jndiAliasName", DEFAULT_IS_JNDI_PROVIDER);
			IDataUtil.put(ic, "jndi_connectionFactoryLookupName", DEFAULT_IS_JMS_CONNECTIONFACTORY_LOOKUP_NAME);
			IDataUtil.put(ic, "enabled", String.valueOf(false));
			IDataUtil.put(ic, "systemGenerated", String.valueOf(true));
			IDataUtil.put(ic, "csqDrainInOrder", String.valueOf(true));
			IDataUtil.put(ic, "manageDestinations", String.valueOf(true));

			ic.destroy();

			createConnectionAlias(0, input);
		} catch (Exception ex) {
			Server.logError(ex);
		}
	}

	private void createDefaultBrokerConnectionAlias() {

		BrokerDetector _brokerDetector = BrokerDetector.getInstance();
		String host = _brokerDetector.getBrokerHost();
		String jndiHost = host;
		String name = _brokerDetector.getBrokerName();
		// Broker aliases are enabled only if a Broker was detected. Because this method is only
		// reached when one was detected, that value is true here.
		String enabled = String.valueOf(_brokerDetector.isBrokerConfigured());

		if (name == null) { // default value for name and host
			name = "Broker #1";
		}
		// Without a detected host, the alias host and the JNDI host get different placeholder
		// values.
		if (host == null) {
			host = "YourProvider:6849";
			jndiHost = "localhost:6849";
		}

		if (_debug) {
			System.out.println("RuntimeConfiguration.createDefaultBrokerConnectionAlias(), Creating Default JMS Alias for Broker, jndiHost: " + jndiHost);
		}

		/*
		 * Create a connection alias for broker as per the detected broker config
		 */
		try {
			IData input = IDataFactory.create();
			IDataCursor ic = input.getCursor();

			IDataUtil.put(ic, "aliasName", DEFAULT_PE_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", getUniqueID());
			IDataUtil.put(ic, "transactionType", 0);

			IDataUtil.put(ic, "nwm_brokerHost", host);
			IDataUtil.put(ic, "nwm_brokerName", name);
			IDataUtil.put(ic, "nwm_clientGroup", DEFAULT_CLIENT_GROUP);

			IDataUtil.put(ic, "enabled", enabled);
			IDataUtil.put(ic, "systemGenerated", String.valueOf(true));

			ic.destroy();

			createConnectionAlias(1, input);
		} catch (Exception ex) {
			Server.logError(ex);
		}

		/*
		 * Create the default connection alias with the same broker settings.
		 */
		try {
			IData input = IDataFactory.create();
			IDataCursor ic = input.getCursor();

			IDataUtil.put(ic, "aliasName", DEFAULT_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", DEFAULT_CLIENT_ID);
			IDataUtil.put(ic, "transactionType", 0);

			IDataUtil.put(ic, "nwm_brokerHost", host);
			IDataUtil.put(ic, "nwm_brokerName", name);
			IDataUtil.put(ic, "nwm_clientGroup", DEFAULT_CLIENT_GROUP);

			IDataUtil.put(ic, "enabled", enabled);
			IDataUtil.put(ic, "systemGenerated", String.valueOf(true));

			ic.destroy();

			createConnectionAlias(1, input);
		} catch (Exception ex) {
			Server.logError(ex);
		}

	}

	public void updateConnectionAlias(int associationType, String aliasName, IData data) throws Exception {
		ConnectionAlias alias;

		if (aliasName == null || aliasName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		synchronized (_connectionAliases) {

			alias = getConnectionAlias(aliasName);

			if (alias == null) {
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}

			// When the association type changes, the old object is stopped and replaced by a new
			// one built from the data. "alias" then refers to the new object, which is what gets
			// stored in quiesce mode and named in the audit log.
			if (alias.getAssociationType() != associationType) {

				alias.setEnabled(false);
				alias.stopConnection();

				ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(associationType, data);

				synchronized (_readLock) {
					_connectionAliases.put(aliasName, newAlias);
				}
				alias = newAlias;
			} else {
				// can simply update an existing object
				alias.setFromData(data);
			}

			if (QuiesceModeManager.getInstance().isQuiesceMode()) {
				//alias is being edited, store it to file after editing is completed.
				_jmsConfig.storeSingleAliasConfiguration(alias, 3);
			} else {
				//store all the aliases
				_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
			}
		}

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "268", SUCCESS, new Object[] { alias.getName() });
		}
	}

	public void enableConnectionAlias(String aliasName) throws Exception {
		ConnectionAlias alias = null;

		if (aliasName == null || aliasName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		synchronized (_connectionAliases) {

			alias = getConnectionAlias(aliasName);

			if (alias == null) {
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}

			alias.setEnabled(true);
			alias.setLastError(null);

			// in that case we try to start it right away - but allow fail if there's a problem

			try {
				// A failed start disables the alias again, records the error and rethrows it. The
				// finally block still persists that state, and the monitor is not started in that
				// case.
				startConnectionAlias(alias);

			} catch (Exception ex) {
				alias.setEnabled(false);
				alias.setLastError(ex);
				String[] msg = { alias.getName(), ex.toString() };
				JournalLogger.logError(5, 134, msg);
				throw ex;
			} finally {
				if (QuiesceModeManager.getInstance().isQuiesceMode()) {
					//alias is being edited, store it to file after editing is completed.
					_jmsConfig.storeSingleAliasConfiguration(alias, 3);
				} else {
					//store all the aliases
					_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
				}
			}

			// A null handle means nothing is scheduled, for example after CANCEL_MODE.
			if (_monitorHandle == null) {
				// no monitor is running -- so start it
				monitorConnectionAliases(MONITOR_MODE);
			}

		}

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "269", SUCCESS, new Object[] { alias.getName() });
		}
	}

	public void deleteConnectionAlias(String aliasName) throws Exception {
		ConnectionAlias alias = null;

		if (aliasName == null || aliasName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		synchronized (_connectionAliases) {

			alias = _connectionAliases.get(aliasName);

			if (alias == null) {
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}

			// The alias is disabled, stopped and destroyed before it is removed from the map, so
			// the monitor never starts it again in the middle of the deletion.
			alias.setEnabled(false);
			alias.stopConnection();
			alias.destroy();

			synchronized (_readLock) {
				_connectionAliases.remove(aliasName);
			}

			alias.refreshWSD();

			if (QuiesceModeManager.getInstance().isQuiesceMode()) {
				// In quiesce mode the deletion is recorded with operation code 2 against the
				// removed alias; otherwise the remaining aliases are rewritten.
				_jmsConfig.storeSingleAliasConfiguration(alias, 2);
			} else {
				//store all the aliases
				_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
			}
		}

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[] { alias.getName() });
		}

	}

	public void stopConnectionAlias(ConnectionAlias connectionAlias) throws Exception {

		if (connectionAlias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND);
		}
		connectionAlias.setEnabled(false);
		connectionAlias.stopConnection();
	}

	public void stopConnectionAlias(String aliasName, boolean disable) throws Exception {
		ConnectionAlias alias = null;

		if (aliasName == null || aliasName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		synchronized (_connectionAliases) {

			alias = getConnectionAlias(aliasName);
			if (alias == null) {
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}

			// we aren't deleting this alias and its data - just stopping the connection and,
			// if asked, setting it to disabled

			if (disable) {

				alias.setEnabled(false);

				//store updated alias config info to file.
				if (QuiesceModeManager.getInstance().isQuiesceMode()) {
					//alias is being edited, store it to file after editing is completed.
					_jmsConfig.storeSingleAliasConfiguration(alias, 3);
				} else {
					//store all the aliases
					_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
				}
			}

			alias.stopConnection();

		}

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "270", SUCCESS, new Object[] { alias.getName() });
		}
	}

	public QuiesceAssetHandlerReport quiesceConnectionAliases() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		String message = bundle.getString("145.800");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.JMS_CONNECTION_ALIAS, message);

		// get list of JMS connection aliases.
		String[] jmsAliasList = getConnectionAliasList();
		if (jmsAliasList == null || jmsAliasList.length == 0) {
			JournalLogger.logDebugPlus(1, 802, 145);
			return report;
		}
		ConnectionAlias alias = null;
		// A name that disappeared after the list was taken is recorded as a failed asset, and the
		// loop continues with the rest.
		synchronized (_connectionAliases) {
			for (int i = 0; i < jmsAliasList.length; i++) {
				try {
					alias = getConnectionAlias(jmsAliasList[i]);
				} catch (JMSSubsystemException jse) {
					JournalLogger.logWarning(803, 145, new Object[] {
							jmsAliasList[i], jse.getMessage() });
					report.addFailedAsset(new Asset(jmsAliasList[i], AssetType.JMS_CONNECTION_ALIAS));
					//process rest
					continue;
				}

				//here did not catch exception,	we have valid connection alias.
				alias.setEnabled(false);
				alias.stopConnection();
				JournalLogger.logDebugPlus(1, 804, 145, new Object[] { jmsAliasList[i] });

			}
		}
		return report;
	}

	public QuiesceAssetHandlerReport resumeConnectionAliases() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		String message = bundle.getString("145.801");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.JMS_CONNECTION_ALIAS, message);

		// for the resume case the server doesn't start the aliases
		// so here get them from the stored configuration
		IData[] connectionAliasesFromFile = JMSSubsystem.getAliasesData(Server.getHomeDir());

		if (connectionAliasesFromFile == null || connectionAliasesFromFile.length == 0) {
			JournalLogger.logDebugPlus(1, 802, 145);
			return report;
		}
		for (int i = 0; i < connectionAliasesFromFile.length; i++) {
			IData aliasData = connectionAliasesFromFile[i];
			IDataCursor cr = aliasData.getCursor();
			// get the cfg info we want to check
			String aliasName = IDataUtil.getString(cr, "aliasName");

			boolean enabled = IDataUtil.getBoolean(cr, "enabled", false);

			ConnectionAlias alias = null;
			if (enabled) {
				// enable the connection
				synchronized (_connectionAliases) {

					//get our alias object from the cache
					try {
						alias = getConnectionAlias(aliasName);
					} catch (JMSSubsystemException jse) {
						JournalLogger.logWarning(805, 145, new Object[] {
								aliasName, jse.getMessage() });
						report.addFailedAsset(new Asset(aliasName, AssetType.JMS_CONNECTION_ALIAS));
						//process rest
						continue;
					}

					// An alias that is already enabled is not started again, only logged.
					if (alias.isEnabled()) {
						//alias is already enabled, just log it and continue with next alias.
						JournalLogger.logDebugPlus(1, 806, 145,
								new Object[] { aliasName });
					} else {
						//here did not catch exception, valid connection alias.
						alias.setEnabled(true);
						alias.setLastError(null);

						// in that case we try to start it right away - but allow fail if there's a problem
						try {
							startConnectionAlias(alias);
						} catch (Exception ex) {
							alias.setEnabled(false);
							alias.setLastError(ex);
							String[] msg = { alias.getName(), ex.toString() };
							JournalLogger.logError(5, 134, msg);
							report.addFailedAsset(new Asset(aliasName, AssetType.JMS_CONNECTION_ALIAS));
						}

					}
				}
			}

		}
		return report;
	}

	public String[] getConnectionAliasList() {

		String[] aliasList;
		synchronized (_connectionAliases) {
			aliasList = new String[_connectionAliases.size()];
			_connectionAliases.keySet().toArray(aliasList);
			Arrays.sort(aliasList); // keep them in alpha-numeric order
		}
		return aliasList;

	}

	public ConnectionAlias getConnectionAlias(String aliasName) throws JMSSubsystemException {
		if (aliasName == null || aliasName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		// This read takes no lock, so callers are expected to hold _connectionAliases. An empty or
		// unknown name throws instead of returning null.
		ConnectionAlias alias = _connectionAliases.get(aliasName);

		if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}

		return alias;
	}

	public boolean doesConnectionAliasExist(String aliasName) {
		if (aliasName == null || aliasName.length() <= 0) {
			return false;
		}
		// This read also takes no lock, and a null or empty name simply gives false.
		return _connectionAliases.containsKey(aliasName);
	}

	public IData getAsData() {
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();

		ConnectionAlias[] aliases = getSortedConnectionAliases();

		IData[] aliasDataAry = new IData[aliases.length];
		for (int i = 0; i < aliases.length; i++) {
			aliasDataAry[i] = aliases[i].getAsData(true);
		}

		IDataUtil.put(ic, "aliasDataList", aliasDataAry);

		ic.destroy();
		return out;
	}

	public IData getConnectionMetaDataAsData() {
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();

		ConnectionAlias[] aliases = getSortedConnectionAliases();

		IData[] aliasDataAry = new IData[aliases.length];
		for (int i = 0; i < aliases.length; i++) {
			aliasDataAry[i] = aliases[i].getConnectionMetaDataAsData();
		}

		IDataUtil.put(ic, "metaDataList", aliasDataAry);

		ic.destroy();
		return out;
	}

	/**
	 * Every call replaces the current schedule; the started message is logged only the first time.
	 */
	private void startup() {
		if (startConnectionAliases()) {
			monitorConnectionAliases(MONITOR_MODE);
		} else {
			monitorConnectionAliases(RETRY_MODE);
		}

		if (!_started) {

			JournalLogger.logInfo(0, 134);
			_started = true;
		}
	}

	void shutdown() {

		// Polling is cancelled before the connections are stopped, so the monitor does not restart
		// them during shutdown.
		monitorConnectionAliases(CANCEL_MODE); // shutdown the polling for connections

		synchronized (_connectionAliases) {

			ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];

			_connectionAliases.values().toArray(aliases);

			for (int i = 0; i < aliases.length; i++) {

				aliases[i].stopConnection();
				aliases[i].shutdown();
			}
		}

	}

	private boolean startAndMonitorConnectionAliases() {
		return startConnectionAliases(null, true);
	}

	private boolean startConnectionAliases() {
		return startConnectionAliases(null, false);
	}

	private boolean startConnectionAliases(String classLoaderName, boolean monitor) {
		// During shutdown this reports success, so callers keep or return to MONITOR_MODE instead
		// of speeding up retries.
		if (Server.isShuttingDown()) {
			return true;
		}

		boolean isTotalSuccess = true;

		synchronized (_connectionAliases) {
			// A null class loader name selects every alias. Otherwise only aliases whose class
			// loader name is exactly that package are selected.
			ConnectionAlias[] aliases = getSortedConnectionAliases(classLoaderName);

			for (int i = 0; i < aliases.length; i++) {

				// start every enabled alias; repeated failures are only logged at debug level

				if (aliases[i].isEnabled()) {

					try {
						startConnectionAlias(aliases[i], monitor);

					} catch (Exception ex) {
						String errorMsg = JMSUtil.exceptionToString(ex);

						// The failure count comes from the alias for this exception. Only the
						// first two consecutive failures are logged as errors, and the second one
						// also reports the retry period. After that, failures are logged at debug
						// level only until a successful start resets the count to 0.
						switch (aliases[i].getFailedAttempts(ex)) {
							case 0 :

								aliases[i].setFailedAttempts(1);
								// the first two failures are logged as errors, each one slightly different
								JournalLogger.logError(4, 134, new String[] { aliases[i].getName(), errorMsg });
								break;

							case 1 :
								aliases[i].setFailedAttempts(2);
								JournalLogger.logError(94, 134, new String[] { aliases[i].getName(), String.valueOf(RETRY_PERIOD), errorMsg });
								break;

							default :
								// a repeat error that has already been logged

								JournalLogger.logDebugPlus(5, 4, 134, new String[] { aliases[i].getName(), errorMsg });
								break;
						}

						// A single failed alias marks the whole pass as unsuccessful, which makes
						// the caller choose RETRY_MODE.
						isTotalSuccess = false;
						aliases[i].setLastError(ex);
					}
				}
			}
		}

		return isTotalSuccess;
	}

	public void startConnectionAlias(ConnectionAlias alias) throws Exception {
		startConnectionAlias(alias, false);
	}

	public void startConnectionAlias(ConnectionAlias alias, boolean monitor) throws Exception {
		// An alias that is already connected is not restarted. It only gets a status check, plus a
		// dependent-state check when monitoring, and both happen only once the server is running.
		if (alias.isConnected()) {

			if (Server.isRunning()) {
				alias.checkUpdateStatus();

				// monitor the dependent state, but only for connected aliases.
				if (monitor) {
					alias.monitorDependentState();
				}
			}
		} else {

			// Aliases with transaction type 2 or XA multisend need the WmART package. Before the
			// server is running they are skipped without error, and PackageListenerImpl starts
			// them once WmART loads. After startup the alias is disabled and the call fails.
			if ((alias.getTransactionType() == 2 || alias.isXAMultisend()) &&
					!PackageManager.isEnabled("WmART")) {
				// the PackageListener is not in place yet; let it pick up the slack
				// by starting the alias. This is to allow XA dependent aliases to
				// cooperate with the startup sequencing of the WmART package.

				if (Server.isRunning()) {

					// this is running post-startup so fail this one.
					alias.setEnabled(false);
					JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, "WmART");
					alias.setLastError(jmse);
					throw jmse;
				} else {
					// still in the startup sequence -- return quietly
					JournalLogger.logDebugPlus(2, 82, 134, new String[] { alias.getName(), "WmART" });
					return;
				}

			}

			ClassLoader savedClassLoader = null;

			// Aliases bound to a package start with that package's class loader as the thread
			// context loader; all others use the server's current loader. The saved loader is
			// restored in the finally block, even if the start fails.
			if (!alias.getClassLoaderName().equals("INTEGRATION_SERVER")) {

				// If the package is not enabled after startup, the alias is disabled and an
				// exception is thrown. During startup the alias is skipped quietly and left for
				// the package listener to start.
				if (!PackageManager.isEnabled(alias.getClassLoaderName())) {
					if (Server.isRunning()) {
						alias.setEnabled(false);
						throw new JMSSubsystemException(JMSBundle.CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, alias.getClassLoaderName());
					}
					// still in startup mode -- must not be enabled yet
					JournalLogger.logDebugPlus(2, 82, 134, new String[] { alias.getName(), alias.getClassLoaderName() });
					return;
				}

				savedClassLoader = Thread.currentThread().getContextClassLoader();
				ClassLoader classLoader = ServerClassLoader.getPackageLoader(alias.getClassLoaderName());
				Thread.currentThread().setContextClassLoader(classLoader);

			} else {
				savedClassLoader = Thread.currentThread().getContextClassLoader();
				ClassLoader classLoader = ServerClassLoader.getCurrent();
				Thread.currentThread().setContextClassLoader(classLoader);
			}

			try {
				alias.startConnection();
				// Only a successful start clears the last error and the failed-attempt count,
				// which resets the error-level logging in startConnectionAliases.
				alias.setLastError(null); // clear old errors
				alias.setFailedAttempts(0); // clear old failed attempts counts
				JournalLogger.logInfo(7, 134, alias.getName());
			} finally {
				if (savedClassLoader != null) {
					Thread.currentThread().setContextClassLoader(savedClassLoader);
				}
			}
		}
	}

	private boolean pingAllConnectionAliases() {
		if (Server.isShuttingDown()) {
			return true;
		}

		ConnectionAlias[] aliases = getSortedConnectionAliases();

		boolean completeSuccess = true;

		for (int i = 0; i < aliases.length; i++) {

			// only ping what is enabled.
			if (aliases[i].isEnabled()) {
				if (!aliases[i].isConnected()) {
					completeSuccess = false;
					continue;
				}

				if (!aliases[i].keepAlive()) {
					completeSuccess = false;
				}
			}
		}

		return completeSuccess;
	}

	private ConnectionAlias[] getSortedConnectionAliases() {
		return getSortedConnectionAliases(null);
	}

	private ConnectionAlias[] getSortedConnectionAliases(String classLoaderName) {

		ConnectionAlias[] aliases = null;

		// A snapshot is taken under _readLock and sorted, so callers can iterate over it without
		// holding the map lock. If nothing matches, the result is an empty array, never null.
		synchronized (_readLock) {
			if (classLoaderName == null) {
				aliases = new ConnectionAlias[_connectionAliases.size()];
				_connectionAliases.values().toArray(aliases);
			} else {

				ArrayList<ConnectionAlias> tempAliases = new ArrayList<ConnectionAlias>();

				Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
				while (it.hasNext()) {

					Map.Entry<String, ConnectionAlias> entry = it.next();
					ConnectionAlias alias = entry.getValue();

					if (classLoaderName.equals(alias.getClassLoaderName())) {
						tempAliases.add(alias);
					}

				}

				if (!tempAliases.isEmpty()) {
					aliases = new ConnectionAlias[tempAliases.size()];
					tempAliases.toArray(aliases);
				}

			}

			if (aliases == null) {
				return new ConnectionAlias[0];
			}

			Arrays.sort(aliases);
		}

		return aliases;
	}

	private void addToCache(ConnectionAlias alias) throws Exception {
		// some starting conditions to verify..
		if (_connectionAliases.containsKey(alias.getName())) {
			throw new JMSSubsystemException(JMSBundle.CONNECTION_ALIAS_ALREADY_EXISTS, alias.getName());
		}

		JournalLogger.logDebugPlus(1, 13, 134, alias.getName());

		// check dependencies like classloader or jndi alias -- may cause a clean failure
		alias.checkDependencies();

		synchronized (_readLock) {
			_connectionAliases.put(alias.getName(), alias);
		}
	}

	/**
	 * Synchronized on this object so that cancelling the old task and storing the new handle
	 * happen as one step. For CANCEL_MODE, or any mode other than MONITOR_MODE and RETRY_MODE, it
	 * only cancels and leaves _monitorHandle null.
	 */
	private synchronized void monitorConnectionAliases(int mode) {

		if (_monitorHandle != null) {
			// cancel(false) lets a run that is already in progress finish. That matters because
			// the monitor itself calls this method from inside its own run.
			_monitorHandle.cancel(false);
			_monitorHandle = null;
		}

		if (mode == MONITOR_MODE) {
			// scheduleWithFixedDelay counts the delay from the end of one run, so a slow start
			// attempt pushes the next run back rather than letting runs overlap.
			_monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), MONITOR_PERIOD, MONITOR_PERIOD, TimeUnit.SECONDS);
		} else if (mode == RETRY_MODE) {
			_monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), RETRY_PERIOD, RETRY_PERIOD, TimeUnit.SECONDS);
		}

	}

	private boolean hasPackageDependency(String packageName) {
		if (packageName == null) {
			return false;
		}

		synchronized (_connectionAliases) {
			Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<String, ConnectionAlias> entry = it.next();

				ConnectionAlias alias = entry.getValue();

				if (packageName.equals(alias.getClassLoaderName())) {
					return true;
				}
			}

		}
		return false;
	}

	class ConnectionAliasMonitor implements Runnable {
		private long _lastPing;
		private int _mode;

		ConnectionAliasMonitor(int mode) {
			_mode = mode;
		}

		public void run() {

			if (!Server.isRunning()) {
				return;
			}

			// The first run always pings because _lastPing starts at 0; a new monitor object is
			// created on every mode switch, so each switch also pings at once. With the default
			// 300 seconds and a 45-second monitor period, pings happen on roughly every seventh
			// run.
			if (_lastPing + (PING_PERIOD * 1000) <= System.currentTimeMillis()) {
				pingAllConnectionAliases();
				_lastPing = System.currentTimeMillis();
			}

			if (_mode == MONITOR_MODE) {
				// A single failed start drops the schedule from the monitor period to the shorter
				// retry period; with the defaults that is 45 seconds down to 20.
				if (!startAndMonitorConnectionAliases()) {
					monitorConnectionAliases(RETRY_MODE);
				}
			} else {
				// in retry mode so if everything starts successfully use the monitor period.

				if (startConnectionAliases()) {
					monitorConnectionAliases(MONITOR_MODE);
				}
			}
		}
	}

	/*
	* Listens for loaded packages and starts the connection aliases that depend on the loaded package
	* and could therefore not be started before.
	*/
	public class PackageListenerImpl implements PackageListener {

		public void preload(String pkgName) throws Exception {
		}

		public void preunload(String pkgName) throws Exception {

		}

		public void postunload(String pkgName) throws Exception {

		}

		public void postload(String pkgName) throws Exception {
			/*
			 * aliases may have dependencies which were not satisfied during startup, e.g. a classloader that was not
			 * available yet, or the XA dependent aliases which need WmART.
			 * 
			 * if this package (pkgName) is the classloader of some of our aliases, attempt to (re)start them.
			 */

			if (hasPackageDependency(pkgName)) {

				// Aliases whose class loader is this package are retried without monitoring, and
				// their failures are handled by the usual logging.
				startConnectionAliases(pkgName, false);
			}
			try {
				if (pkgName.equals("WmART")) {
					// After startup, aliases depending on WmART are not started here. Those were
					// already disabled with an error by startConnectionAlias.
					if (!Server.isRunning()) {

						// WmART was just enabled and we are in the startup phase -- any pending XA
						// dependent aliases can start up now that the package is enabled.
						// Aliases that use WmART as their classloader were already handled above.

						Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
						while (it.hasNext()) {
							ConnectionAlias alias = it.next().getValue();
							if ((alias.getTransactionType() == 2 || alias.isXAMultisend()) &&
									!"WmART".equals(alias.getClassLoaderName()) && // already dealt with above
									alias.isEnabled()) {
								try {
									startConnectionAlias(alias);
								} catch (Exception ex) {
									JournalLogger.logError(4, 134, new String[] { "[XA dependent aliases on startup = " + alias.getName() + "]", JMSUtil.exceptionToString(ex) });
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				// Anything thrown while handling WmART is logged, so package loading is never
				// interrupted.
				JournalLogger.logError(999, 134, "XA dependent aliase startup failed: " + t.getLocalizedMessage());
			}

		}
	}

}
