/*
 * Manages the server's audit-logging configuration through one shared instance. It reads the
 * auditing config file through the auditing component's configurator, keeps name-keyed caches of
 * its loggers, queues and destinations, and writes changes back to the file. A second store,
 * configuratorToStoreDefaults, holds per-logger defaults (enabled flag, level, default destination
 * names and URIs); the enabled and level queries read it, and it is saved alongside the config.
 * createAuditConfigFile writes a first config and defaults file, and init must run before any
 * method that reads config or the caches. addLogger and updateLogger compare requests with the
 * caches, persist the changes and rebuild the caches when queues or destinations change.
 */
package com.wm.app.b2b.server.audit.config;

import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfigurator;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueProvider;
import com.webmethods.sc.auditing.api.config.IWmRolloverConfig;
import com.webmethods.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.audit.impl.AuditConfigParsingUtil;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Gets the AuditConfigConstants names by implementing that interface; the only way to get an
 * instance is instance(), which creates it once and hands out that same object to every caller.
 */
public class AuditConfigurator implements IAuditConfigurator, AuditConfigConstants
{

	/**
	 * System property read by init; when it holds a non-blank value it becomes the date stamp
	 * format for audit log files.
	 */
	public static final String WATT_SERVER_LOGS_DATESTAMPFMT = "watt.server.logs.dateStampFmt";
	/**
	 * System property naming the time zone that goes with the date stamp format; an empty or unset
	 * value means the JVM default zone.
	 */
	public static final String WATT_SERVER_LOGS_DATESTAMPTIMEZONE = "watt.server.logs.dateStampTimeZone";
	
	//default audit log directory (System Property)
	public static final String AUDITLOG_DIR_PROP = "watt.server.audit.logDir";
	/**
	 * Used whenever the log directory property is unset or set to an empty string; as a relative
	 * name it resolves against the server home directory in getAuditLogDirectory.
	 */
	public static final String AUDITLOG_DIR_DFLT = "logs";
	
	/**
	 * Built once when the class loads. It is written as the URI of every database destination in a
	 * new config file, and its availability decides whether createAuditConfigFile writes database
	 * destinations at all.
	 */
	public static final String ISCOREAUDIT_DSNAME =
	JDBCConnectionManager.composeDataSourceName("ISCoreAudit");
	public static final String PROCESSAUDIT_DSNAME =
	JDBCConnectionManager.composeDataSourceName("ProcessAudit");
	/**
	 * Set on every call to createAuditConfigFile and read by getDestinationName(String) while that
	 * file is written; being static, it holds the result of the latest check.
	 */
	private static boolean auditDbExists = false;
	
	/**
	 * Created lazily by instance().
	 */
	private static AuditConfigurator auditConfigurator;
	/**
	 * Per-logger defaults store, consulted for enabled flags, levels and default destination names
	 * and URIs.
	 */
	private ISAuditConfigurator configuratorToStoreDefaults;
	/**
	 * The configurator, administrator and config fields stay null until init assigns them, so the
	 * query and update methods need init to have run first.
	 */
	private IWmAuditingConfigurator configurator;
	private IWmAuditingAdministrator administrator;
	/**
	 * The in-memory auditing config; saveAuditingConfig writes this object to the file, and
	 * saveConfigChanges may replace it with the one the configurator returns.
	 */
	private IWmAuditingConfig config;
	/**
	 * The three maps are name-keyed caches of config, rebuilt in full by initConfigInMemory; a
	 * null entry means no object of that name exists in config.
	 */
	private Map<String,IWmLoggerConfig> loggers;
	private Map<String,IWmQueueConfig> queues;
	private Map<String,IWmDestinationConfig> destinations;
	/**
	 * Maps logger names to legacy property readers; used when a logger has no defaults entry and
	 * when the first defaults file is written.
	 */
	private Map<String, AuditEnabler> loggersToPropertyMap;
	/**
	 * Never reassigned in this class; while true, database destinations get a GMT timestamp time
	 * zone.
	 */
	private boolean useTimeZone = true;
	
	/**
	 * Builds the legacy property map. The three service loggers share one level-based property,
	 * the two guaranteed delivery loggers share one property, the Security Logger reader alone
	 * gets an extra false argument, and the Document Logger reader is fixed to true.
	 */
	private void readObsoleteProperties()
	{
		loggersToPropertyMap = new HashMap<String, AuditEnabler>();
		loggersToPropertyMap.put("Service Logger",
								 new AuditLevelProvider("watt.server.auditLog"));
		loggersToPropertyMap.put("ServiceAssoc Logger",
								 new AuditLevelProvider("watt.server.auditLog"));
		loggersToPropertyMap.put("Service Custom Field Logger",
								 new AuditLevelProvider("watt.server.auditLog"));
		loggersToPropertyMap.put("Session Logger",
								 new AuditPropertyEnabler("watt.server.auditlog.session"));
		loggersToPropertyMap.put("Security Logger",
								 new AuditPropertyEnabler("watt.server.auditlog.security", false));
		loggersToPropertyMap.put("Error Logger",
								 new AuditPropertyEnabler("watt.server.auditlog.error"));
		loggersToPropertyMap.put("Guaranteed Delivery Inbound Logger",
								 new AuditPropertyEnabler("watt.server.auditlog.gd"));
		loggersToPropertyMap.put("Guaranteed Delivery Outbound Logger",
								 new AuditPropertyEnabler("watt.server.auditlog.gd"));
		loggersToPropertyMap.put("Document Logger",
								 new AuditDefaultEnabler(true));
	}

	/**
	 * Deletes the legacy audit keys, in both the auditlog and auditLog spellings, from the system
	 * properties, then asks the server to save its configuration. An IOException from that save is
	 * swallowed, so this method never fails.
	 */
	private void removeObsoleteProperties()
	{
		Properties props = System.getProperties();
		props.remove("watt.server.auditLog");
		props.remove("watt.server.auditlog.session");
		props.remove("watt.server.auditlog.security");
		props.remove("watt.server.auditlog.error");
		props.remove("watt.server.auditlog.gd");
		props.remove("watt.server.auditlog.process");
		props.remove("watt.server.auditLog.session");
		props.remove("watt.server.auditLog.security");
		props.remove("watt.server.auditLog.error");
		props.remove("watt.server.auditLog.gd");
		props.remove("watt.server.auditLog.process");
		props.remove("watt.server.auditDBSize");
		props.remove("watt.server.auditDir");
		props.remove("watt.server.auditMaxFetchSize");
		props.remove("watt.server.auditMaxPool");
		props.remove("watt.server.auditMinPool");
		props.remove("watt.server.auditRetryWait");
		props.remove("watt.server.auditThreshold");
		// System.getProperties returns the live properties object, so the removals have already
		// taken effect; this call installs that same object again.
		System.setProperties(props);
		try
		{
			Server.saveConfiguration();
		}
		catch (IOException ioe)
		{
		}
	}

	/**
	 * Only instance() calls this. It fetches the defaults store and builds the legacy property
	 * map; the auditing config itself is not read until init.
	 */
	private AuditConfigurator() {
		configuratorToStoreDefaults = ISAuditConfigurator.instance();
		readObsoleteProperties();
	}

	/**
	 * Reads the config file again and compares it with the in-memory config through equals; true
	 * means the file matches what is held in memory.
	 */
	public boolean isPersisted()
	{
	    return config.equals(configurator.readAuditingConfig("AuditConfig.xml"));
	}
	
	@Override
	public boolean loggerExists(String loggerName) {
		// Looks only in the logger cache, so it needs init to have filled it; a logger that exists
		// only in the defaults store counts as absent.
		return loggers.containsKey(loggerName);
	}

	@Override
	public boolean loggerEnabled(String loggerName) {
	    // Uses only the defaults store; a logger with no defaults entry reports false.
	    AuditLoggerConfigExt auditConfig = configuratorToStoreDefaults.getLogger(loggerName);
		return auditConfig != null ? auditConfig.isEnabled() : false;
	}
	/**
	 * Like loggerEnabled, but when the defaults store has no entry it falls back to the legacy
	 * property reader for that logger. A name found in neither place gives false.
	 */
	public boolean getDefaultsLoggerEnabled(String loggerName) 
	{
		boolean isEnabled = false;
	       AuditLoggerConfigExt auditConfig = configuratorToStoreDefaults.getLogger(loggerName);
	       if (auditConfig == null)
	       {
		    AuditEnabler enabler = loggersToPropertyMap.get(loggerName);
		    if (enabler != null)
		    {
			isEnabled = enabler.isEnabled();
		    }
		}
		else
		{
			isEnabled = auditConfig.isEnabled();
		}
		return isEnabled;
	}

	/**
	 * Add a new logger and its destination configuration to the existing configuration.
	 * Create a queue if it doesn't exist
	 */
	@Override
	public void addLogger(IAuditLoggerConfig auditLoggerCfg) throws AuditException {

		// A logger whose name is already cached is left as it is and the call returns quietly, so
		// addLogger never changes an existing logger.
		String loggerName = auditLoggerCfg.getLoggerName();
		if(loggerExists(loggerName)){
			return;
		}
		
		//get the destination name and queue name from IAuditLoggerConfig and create destination config if it does not exist
		String destName = getDestinationName(auditLoggerCfg, loggerName);
		// The destination name comes from the request or the rule default for the logger. destCfg
		// and, below, queueCfg come back null when an object of that name already exists, so only
		// new objects are added to config.
		IWmDestinationConfig destCfg = createDestinationCfgIfNeeded(auditLoggerCfg, loggerName, destName);
		
		//create a new queue with information from IAuditLoggerConfig
		IWmQueueConfig queueCfg = createQueueConfigIfNeeded(auditLoggerCfg);
		
		//create a logger configuration
		IWmLoggerConfig loggerCfg = createLoggerConfig(auditLoggerCfg);

		// Only a newly created queue is pointed at the destination; an existing queue keeps the
		// destination it already has.
		if(((queueCfg != null))){
			queueCfg.setDestination(destName); 
		}
		
		// Synchronous loggers also carry the destination themselves; asynchronous ones keep only
		// the queue name set in createLoggerConfig.
		if(!auditLoggerCfg.isAsynchronous()){
			loggerCfg.setDestination(destName);
		}
		
		saveConfigChanges(auditLoggerCfg, destCfg, queueCfg, loggerCfg);
	}

	/**
	 * Writes the file at once; it is synchronized on this, like saveConfigChanges and
	 * createDestinationCfg.
	 */
	synchronized public void updateServerId(String serverId) {
		config.setServerId(serverId);
		saveAuditingConfig();
	}

	/*
	 * Add the given destination, queue and logger configuration to the config and persist it.
	 * If auditing is already started, the administrator adds and saves the new configuration.
	 */
	synchronized private void saveConfigChanges(IAuditLoggerConfig auditLoggerCfg, IWmDestinationConfig destCfg, IWmQueueConfig queueCfg, IWmLoggerConfig loggerCfg) throws AuditException {
		// While auditing runs, the configurator adds the objects, saves, and returns a new config
		// that replaces the field. Otherwise the in-memory config is edited and written here, and
		// null destination or queue arguments mean those already exist.
		if(administrator.isAuditingStarted()){
			config = configurator.addAndSaveNewConfig("AuditConfig.xml", loggerCfg, queueCfg, destCfg);
		}
		else{
			if(destCfg!=null){
				config.addDestination(destCfg);
			}
			if(queueCfg!=null){
				config.addQueue(queueCfg);
			}
			config.addLogger(loggerCfg);
			saveAuditingConfig();
		}
		// The loggers, queues and destinations maps are caches of config. They are rebuilt only
		// when a new destination or queue was added; a logger alone is put into the loggers cache.
		loggers.put(loggerCfg.getName(), loggerCfg);
		// For example, a logger added to an existing queue and destination gives both configs
		// null, so reinit is false and only the loggers cache entry above is added.
		boolean reinit = (destCfg != null || queueCfg != null);
		saveConfigDefaults(auditLoggerCfg, reinit);
	}

	/**
	 * Save information about logger configuration to disk.
	 * @throws AuditException 
	 */
	private void saveConfigDefaults(IAuditLoggerConfig auditLoggerCfg, boolean reinitialize) throws AuditException {
		// Wraps the request in a defaults entry, adds it to the defaults store and saves that
		// store. An IOException becomes an AuditException that keeps the original message and
		// stack trace.
		AuditLoggerConfigExt isAuditConfig = new AuditLoggerConfigExt(auditLoggerCfg);
		configuratorToStoreDefaults.addLogger(isAuditConfig);
		// Write to disk
		try {
			configuratorToStoreDefaults.save();
			if(reinitialize){
				// Runs only after the defaults save succeeds, so if the save fails the caches are
				// not rebuilt for the new queue or destination.
				initConfigInMemory();
			}
		} catch (IOException ioe) {
			AuditException ae = new AuditException(ioe.getLocalizedMessage());
			ae.setStackTrace(ioe.getStackTrace());
			throw ae;
		}
	}
	
	/**
	 * New loggers always get validation turned off and point at the queue named in the request.
	 */
	private IWmLoggerConfig createLoggerConfig(IAuditLoggerConfig auditLoggerCfg){
		IWmLoggerConfig logger = configurator.createLoggerConfig();
		logger.setName(auditLoggerCfg.getLoggerName());
		logger.setQueue(auditLoggerCfg.getQueueName());
		logger.setValidate(false);
		return logger;
	}
	/**
	 * Returns a new queue built from the request's backoff, size, retries and guaranteed flag, but
	 * only when no queue of that name is cached.
	 */
	private IWmQueueConfig createQueueConfigIfNeeded(IAuditLoggerConfig auditLoggerCfg){
		String queueName = auditLoggerCfg.getQueueName();
		IWmQueueConfig queueConfig = queues.get(auditLoggerCfg.getQueueName());
		if(queueConfig == null){
			queueConfig = configurator.createQueueConfig();
			queueConfig.setName(queueName);
			queueConfig.setBackoff(auditLoggerCfg.getBackoff());
			queueConfig.setMaxSize(auditLoggerCfg.getQueueSize());
			queueConfig.setRetries(auditLoggerCfg.getRetries());	
			if(auditLoggerCfg.isGuaranteed()){
				queueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
			}else{
				queueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
			}
		} else {
			// Null tells addLogger to reuse the existing queue: it is neither added to config nor
			// pointed at a new destination.
			queueConfig = null;
		}
		return queueConfig;	
	}
	/**
	 * Returns null when a destination of that name is already cached. Otherwise it builds one from
	 * the request's URI or the rule default, and throws if the URI is null or if a database
	 * destination could not be created.
	 */
	private IWmDestinationConfig createDestinationCfgIfNeeded(IAuditLoggerConfig auditLoggerCfg, String loggerName, String destName) throws AuditException {
		IWmDestinationConfig destinationCfg = destinations.get(destName);
		if(destinationCfg == null){
			String destUri = getDestinationURI(auditLoggerCfg, loggerName);
			if(destUri==null){
				throw new AuditException("BAA.0000.0052", new String[]{loggerName}, "Destination URI cannot be null.");
			}
			boolean isFS = !auditLoggerCfg.isDestinationDatabase();
			destinationCfg = createDestinationCfg(destName, destUri, isFS); 
			if(destinationCfg==null){
				// createDestinationCfg returns null only for a database destination whose data
				// source is unavailable, so the database error code is the one used in practice;
				// the file system code is kept for the isFS case.
				throw new AuditException((isFS)? "BAA.0000.0049": "BAA.0000.0050", new String[]{destName,loggerName}, "Could not create destination for logger.");
			}
		} else {
			destinationCfg = null;
		}
		return destinationCfg;
	}

	/**
	 * Chooses the database or file system destination name to match the request's storage kind,
	 * with the rule default for the logger as fallback; a name missing in both places raises an
	 * AuditException.
	 */
	private String getDestinationName(IAuditLoggerConfig auditLoggerCfg, String loggerName) throws AuditException{
		String destName = null;
		if(auditLoggerCfg.isDestinationDatabase()){
			destName = auditLoggerCfg.getDBDestinationName();
			if(destName==null){
				destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
			}
		} else {
			destName = auditLoggerCfg.getFSDestinationName();
			if(destName == null){
				destName = AuditConfigRule.getDefaultFSName(loggerName);
			}
		}
		if(destName==null){
			throw new AuditException("BAA.0000.0051", new String[]{loggerName}, "Destination name cannot be null.");
		}
		return destName;
	}

	/**
	 * Same choice as getDestinationName but for the URI; it may return null, and
	 * createDestinationCfgIfNeeded checks for that.
	 */
	private String getDestinationURI(IAuditLoggerConfig auditLoggerCfg, String loggerName) {
		String destUri = null;
		if(auditLoggerCfg.isDestinationDatabase()){
			destUri = auditLoggerCfg.getDBDestinationUri();
			if(destUri==null){
				destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
			}
		} else {
			destUri = auditLoggerCfg.getFSDestinationUri();
			if(destUri == null){
				destUri = AuditConfigRule.getDefaultFSUri(loggerName);
			}
		}
		return destUri;
	}

	/**
	 * Replaces all three maps with fresh ones built from config's arrays, so entries put into the
	 * old maps that config does not hold are dropped. If names repeat, the last object with that
	 * name wins.
	 */
	private void initConfigInMemory() throws IOException {

		IWmLoggerConfig[] logger = config.getLoggers();
		loggers = new HashMap<String,IWmLoggerConfig>(logger.length);

		IWmQueueConfig[] queue = config.getQueues();
		queues = new HashMap<String, IWmQueueConfig>(queue.length);

		IWmDestinationConfig[] dests = config.getDestinations();
		destinations = new HashMap<String,IWmDestinationConfig>(dests.length);
		for(int i=0; i<dests.length; i++) {
			destinations.put(dests[i].getName(),dests[i]);
		}

		for(int i=0; i<queue.length; i++) {
			queues.put(queue[i].getName(), queue[i]);
		}

		for(int i=0; i<logger.length; i++) {
			loggers.put(logger[i].getName(), logger[i]);
		}
	}

	/**
	 * Called at initialization time
	 */
	public void init() throws IOException, AuditException {
		// The defaults store must be initialised before checkLoggingDirectory, which reads the
		// Error Logger's defaults entry.
		configuratorToStoreDefaults = ISAuditConfigurator.instance();
		configuratorToStoreDefaults.init();
		
		//	check watt.server.audit.logDir
		checkLoggingDirectory();
		
		//get IWmAuditingConfig object from system file
		administrator = WmAuditingComponent.getAdministrator();
		// checkLoggingDirectory runs first, so any destination URIs it rewrote in the file are
		// part of the config read here.
		configurator = WmAuditingComponent.getConfigurator();
		config = configurator.readAuditingConfig("AuditConfig.xml");
		
		// if a date stamp format is set, pass it and the time zone to IWmAuditingAdministrator
		String strDtStmpFmt = System.getProperty(WATT_SERVER_LOGS_DATESTAMPFMT);
		String strTz = System.getProperty(WATT_SERVER_LOGS_DATESTAMPTIMEZONE);
		// The format is passed on only when it is non-blank. TimeZone.getTimeZone gives GMT for an
		// ID it does not recognise, so a mistyped time zone property means GMT rather than an
		// error.
		if(strDtStmpFmt!=null && strDtStmpFmt.trim().length() > 0){
			TimeZone fileTz = null;
			if(strTz!=null && strTz.length() > 0){
				fileTz = TimeZone.getTimeZone(strTz);
			} else {
				fileTz = TimeZone.getDefault();
			}
			administrator.setFileDateFormat(strDtStmpFmt, fileTz);
		}
		// The caches must exist before the renaming loop, which looks queues up by the name each
		// logger holds.
		initConfigInMemory();
		
		// remove spaces from the names of the auditing queues
		IWmLoggerConfig[] logger = config.getLoggers();		
		boolean saveForUpdateQueueName = false;
		// Strips every space from queue names referenced by loggers. For example "Service Queue"
		// becomes "ServiceQueue": the queue object is renamed, keyed again in the cache, and the
		// logger is pointed at the new name.
		for(int i=0; i<logger.length; i++) {
			String queueName = logger[i].getQueue();
			String oldQueueName = queueName;
			String newQueueName = queueName;
			boolean updateQueueName = false;
			if(oldQueueName.contains(" ")){
				updateQueueName = true;
				newQueueName = oldQueueName.replaceAll(" ", "");
			}
			IWmQueueConfig queueConfig = queues.get(queueName);
			if(updateQueueName){
				queueConfig.setName(newQueueName);
				queues.remove(queueName);
				queues.put(newQueueName, queueConfig);
				logger[i].setQueue(newQueueName);
				saveForUpdateQueueName = true;
			}
		}
		
		// Writes the file once when a queue was renamed, or else when setServerId reports that it
		// changed the stored server id.
		if(saveForUpdateQueueName 
		|| setServerId()){
			saveAuditingConfig();
		}
		
		boolean saveConfig = false;
		boolean saveDefaults = false;
		// The loggers cache is refilled as each logger passes the destination checks below.
		loggers = new HashMap<String,IWmLoggerConfig>(logger.length);
		for(int i=0; i<logger.length; i++) {
			String queueName = logger[i].getQueue();
			IWmQueueConfig queueConfig = queues.get(queueName);
			// Each logger's queue must be in the cache; the destination to check is the one named
			// by the queue, not by the logger.
			String destName = queueConfig.getDestination();
			String loggerName = logger[i].getName();
			// check for the destination. if it's missing, recreate it from the defaults
			if(destinations.get(destName)==null){
				// A missing destination is recreated. Its URI is the rule default when its name
				// matches the logger's default file system or database name, and otherwise stays
				// null.
				String defaultDestUri = null;
				boolean isFS = false;
				
				// if the destination is the logger's default FS or database destination,
				// take the default uri for it
				if(AuditConfigRule.canHaveFSAsDestination(loggerName) 
				&& AuditConfigRule.getDefaultFSName(loggerName).equals(destName)){
					defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
					isFS=true;
				} 
				else if(AuditConfigRule.canHaveDBAsDestination(loggerName) 
				&& AuditConfigRule.getDefaultDatabaseName(loggerName).equals(destName)){
					defaultDestUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
				}
				// The recreated destination is added to config and the cache, so the file is
				// flagged for saving.
				saveConfig = true;
				IWmDestinationConfig destinationConfig = createDestinationCfg(destName, defaultDestUri, isFS);
				destinations.put(destName, destinationConfig);
				config.addDestination(destinationConfig);
			}
			// check that a database destination is actually available
			String destUri = destinations.get(destName).getUri();
			// A database destination whose data source is unavailable gets a warning. The logger
			// is then moved to the file system when the rules allow it, and disabled otherwise.
			if(AuditConfigRule.isDestinationUriDatabase(destUri)
			&& !AuditConfigRule.isDatabaseAvailable(destUri)){
				
				JournalLogger.logWarning(15, 95, new Object[] {destUri});
				// if the logger can write to the file system, move it to its default FS destination
				if(AuditConfigRule.canHaveFSAsDestination(loggerName)){
					saveConfig=false;
					// Default file system name and URI for the logger, each falling back to the
					// built-in defaults when the config lacks them.
					String defaultDestName = AuditConfigRule.getDefaultFSName(loggerName);
					// unusual case, the audit config is compromised and doesn't have the defaults
					if(defaultDestName==null){
						defaultDestName = AuditConfigRule.getDefaultsDefaultFSName(loggerName);
					}
					String defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
					// unusual case, the audit config is compromised and doesn't have the defaults
					if(defaultDestUri==null){
						defaultDestUri = AuditConfigRule.getDefaultsDefaultFSUri(loggerName);
					}
					
					JournalLogger.logWarning(16, 95, new Object[] {queueName, destName, defaultDestName});
					// The queue is repointed; synchronous loggers carry the destination
					// themselves, so they are repointed too.
					queueConfig.setDestination(defaultDestName);
					if(!logger[i].isAsynchronous()){
						logger[i].setDestination(defaultDestName);
						JournalLogger.logWarning(17, 95, new Object[] {loggerName, destName, defaultDestName});
					}
					// Creates the default file system destination only if the config does not
					// already have it.
					if(destinations.get(defaultDestName)==null){
						IWmDestinationConfig destinationConfig = createDestinationCfg(defaultDestName, defaultDestUri, true);
						destinations.put(defaultDestName, destinationConfig);
						config.addDestination(destinationConfig);					
					}
				}
				// any other logger gets disabled
				else{
					JournalLogger.logWarning(18, 95, new Object[] {loggerName});
					JournalLogger.logWarning(19, 95, new Object[] {loggerName});
					// Disables the logger in the defaults store's memory only; the private
					// enableLogger overload does not save.
					enableLogger(loggerName, false);
					saveDefaults=false;
				}
				// Pushes the whole config to the auditing administrator after each reroute or
				// disable.
				administrator.configure(config);
			}
			// Every logger ends up in the cache, whatever the checks above did.
			loggers.put(logger[i].getName(), logger[i]);
		}
		
		// now check all the rest of the destinations....

		IWmDestinationConfig[] destinationConfigs = config.getDestinations();
		// Every database destination with no timestamp time zone gets GMT, and the file is then
		// flagged for saving.
		if(destinationConfigs!=null){
			for(IWmDestinationConfig destConfig: destinationConfigs){
				if(useTimeZone
				&& AuditConfigRule.isDestinationUriDatabase(destConfig.getUri())){
					if(destConfig.getTSTimeZone()==null){
						destConfig.setTSTimeZone("GMT");
						saveConfig = true;
					}
				}
			}
		}
		if(saveConfig){
			saveAuditingConfig();
		}
		if(saveDefaults){
			configuratorToStoreDefaults.save();
		}
	}
	
	/**
	 * Compares the stored server id with the current host and port, replaces it when they differ
	 * and returns true so the caller writes the file.
	 */
	private boolean setServerId() {
		boolean needSave = false;
		String oldServerId = config.getServerId();
		String newServerId = AuditLogManager.getHostAndPort();
        if (! newServerId.equals(oldServerId)) {
            config.setServerId(newServerId);
            needSave = true;
        }
        return needSave;
	}

	/**
	 * Returns the cached destination, or null for an unknown name.
	 */
	public IWmDestinationConfig getDestinationConfig(String destName) {
		return destinations.get(destName);
	}
	
	/**
	 * Resolves the directory, sets AuditFSDest to a dir: URI with spaces encoded and
	 * FailedAuditLog to the file URI of FailedAudit.log inside it, then saves. Both destinations
	 * must be in the cache. For example "audit logs" under home /srv/app gives "dir:/srv/app/audit
	 * logs" with the space written as %20.
	 */
	public void updateFSDestination(String dest) throws IOException {
		String dirName = getAuditLogDirectory(dest);
		IWmDestinationConfig fsDestCfg = destinations.get("AuditFSDest");
		
		fsDestCfg.setUri("dir:"+encodeSpace(dirName));
		File file = new File(dirName, "FailedAudit.log");
		String fileURI = file.toURI().toString();
		IWmDestinationConfig failedDestCfg = destinations.get("FailedAuditLog");
		failedDestCfg.setUri(fileURI);
		saveAuditingConfig();
	}
	
	/**
	 * Combines the cached logger, its queue and its defaults entry into one value object. The
	 * logger, a non-blank queue name found in the cache, and a defaults entry must all exist, or a
	 * NullPointerException follows.
	 */
	public AuditLoggerDefaultConfig getAuditLogger(String loggerName) {
			
		IWmLoggerConfig loggerConfig = loggers.get(loggerName);
		
		IWmQueueConfig queueConfig = null;
		String queueName = loggerConfig.getQueue();
		if(queueName != null && queueName.trim().length() > 0){
			queueConfig = queues.get(queueName);
		}
	
		String queueDestName = queueConfig.getDestination();
	
		boolean isDatabase = false;
		if(queueDestName != null && queueDestName.trim().length() > 0){
			// With no destination name on the queue, the logger is reported as not using a
			// database.
			isDatabase = AuditConfigRule.isDestinationDatabase(loggerName, queueDestName);
		}
	
		AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
		AuditLoggerDefaultConfig auditLoggerConfig = new AuditLoggerDefaultConfig(loggerName);
		auditLoggerConfig.setQueueName(queueName);
		auditLoggerConfig.setDestinationDatabase(isDatabase);
		auditLoggerConfig.setGuaranteed(queueConfig.isGuaranteed());
		// A stored queue size of 0 stands for the config default; for example 0 with a default of
		// 100000 is reported as 100000.
		auditLoggerConfig.setQueueSize((queueConfig.getMaxSize()==0)?config.getDefaultMaxSize():queueConfig.getMaxSize());
		auditLoggerConfig.setRetries((queueConfig.getRetries()));
		auditLoggerConfig.setBackoff(queueConfig.getBackoff());
		auditLoggerConfig.setAsynchronous(loggerConfig.isAsynchronous());
		auditLoggerConfig.setLevel(isAuditConfig.getLevel());
		auditLoggerConfig.setEnabled(isAuditConfig.isEnabled());
		auditLoggerConfig.setDBDestinationName(isAuditConfig.getDBDestinationName());
		auditLoggerConfig.setDBDestinationUri(isAuditConfig.getDBDestinationUri());
		auditLoggerConfig.setFSDestinationName(isAuditConfig.getFSDestinationName());
		auditLoggerConfig.setFSDestinationUri(isAuditConfig.getFSDestinationUri());
		
		IWmQueueProvider queueProvider = queueConfig.getProvider();
		// UM and LWQ providers map to "um" and "lwq"; any other provider type leaves the type
		// unset but still copies the URI and reader count. A queue with no provider is reported as
		// "lwq" with one reader.
		if(queueProvider!=null){
			IWmQueueProvider.QueueProviderType queueProviderType = queueProvider.getProviderType();
			if(queueProviderType!=null){
				if(queueProviderType==IWmQueueProvider.QueueProviderType.UM) {
					auditLoggerConfig.setQueueProviderType("um");
				} else 	if(queueProviderType==IWmQueueProvider.QueueProviderType.LWQ) {
					auditLoggerConfig.setQueueProviderType("lwq");				
				}
				auditLoggerConfig.setQueueProviderUri(queueProvider.getURI());
				auditLoggerConfig.setNumberOfReadersForQueue(queueProvider.getNumReaderThreads());
			}
		}else{
			auditLoggerConfig.setQueueProviderType("lwq");
			auditLoggerConfig.setNumberOfReadersForQueue(1);
		}

		return auditLoggerConfig;
	}
	
	/**
	 * Builds a view of every cached logger. A logger whose view fails is logged as a warning and
	 * left out, so the map can hold fewer entries than the cache.
	 */
	public Map<String,IAuditLoggerConfig> getAuditLoggers(){
		Map<String,IAuditLoggerConfig> mapOfLoggers = new HashMap<String,IAuditLoggerConfig>(loggers.size());
		Iterator<String> keys = loggers.keySet().iterator();
		while(keys.hasNext()){
			String loggerName = keys.next();
			try
			{
				IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
				mapOfLoggers.put(loggerName, auditLoggerConfig);
			}
			catch (Exception ex)
			{
				JournalLogger.logWarning(9, 95, loggerName + ": " + ex);
			}
		}
		return mapOfLoggers;
	}
	
	/**
	 * A null alias gives false. Unlike getAuditLoggers, an exception from getAuditLogger is not
	 * caught here.
	 */
	public boolean isConnectionAliasInUse(String aliasName){
		if(aliasName==null) return false;
		Iterator<String> keys = loggers.keySet().iterator();
		while(keys.hasNext()){
			String loggerName = keys.next();
			IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
			String storedAliasName = auditLoggerConfig.getConnectionAlias();
			if(storedAliasName!=null && storedAliasName.equals(aliasName)){
				return true;
			}
		}
		return false;
	}
	
	public void updateLoggersForConnectionAlias(String aliasName) throws IOException {

		// Matches are collected before any update, so updateLogger, which can put into or replace
		// the loggers map, never runs while its key set is being iterated.
		Iterator<String> keys = loggers.keySet().iterator();
		List<IAuditLoggerConfig> auditLoggers = new ArrayList<IAuditLoggerConfig>();
		while(keys.hasNext()){
			String loggerName = keys.next();
			IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
			String storedAliasName = auditLoggerConfig.getConnectionAlias();
			if(storedAliasName!=null && storedAliasName.equals(aliasName)){
				auditLoggers.add(auditLoggerConfig);
			}
		}
		for(IAuditLoggerConfig auditLogger: auditLoggers){
			// getAuditLogger always returns an AuditLoggerDefaultConfig, so every match is
			// updated.
			if(auditLogger instanceof AuditLoggerDefaultConfig){
				updateLogger( (AuditLoggerDefaultConfig) auditLogger);
			}
		}
	}

	/**
	 * Needs a defaults entry for the logger; an unknown name throws a NullPointerException.
	 */
	public String getLoggingLevel(String loggerName) {
		AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
		return isAuditConfig.getLevel();
	}
	
	public String getServerId() {
		// Before init there is no config, so the server id is null.
		if(config == null){ return null; }
		return config.getServerId();
	}
	
	/**
	 * Writes the entire in-memory config to the fixed config file name.
	 */
	private void saveAuditingConfig(){
		configurator.writeAuditingConfig(config, "AuditConfig.xml");
	}
	
	/**
	 * A database destination is built only when its data source is available, and null is returned
	 * otherwise; file system destinations are not checked. File system destinations get one daily
	 * rollover with threshold 0, and database destinations get GMT while useTimeZone is set.
	 */
	synchronized private IWmDestinationConfig createDestinationCfg(String destName, String destUri, boolean isFS) {
		if(!isFS && !AuditConfigRule.isDatabaseAvailable(destUri)){
			return null;
		}
		IWmDestinationConfig dc = configurator.createDestinationConfig();
		dc.setName(destName);
		dc.setUri(destUri);
		if(isFS){
			IWmRolloverConfig rollOverConfig = configurator.createRolloverConfig();
			rollOverConfig.setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
			rollOverConfig.setThreshold(0L);
			dc.setRolloverConfig(new IWmRolloverConfig[]{rollOverConfig});
		} else if(useTimeZone) {
			dc.setTSTimeZone("GMT");
		}
		return dc;
	}
	
	/**
	 * Strips all whitespace from the queue name and adds a fixed prefix. If the connection alias
	 * shares its client prefix, that prefix is put in as an extra path segment. Any exception
	 * during the alias lookup, for example a missing alias, gives the name without it.
	 */
	private String getUMQueueName(String queueName, String connectionAlias){
		String prefix = "wm/is/audit/";
		String suffix = queueName.replaceAll("\\s", "");
		String umQueueName = prefix + suffix;
		try{
			// check for the connection alias. if specified check for client prefix sharing.
			// if shared then get the prefixes specified in the connection alias
			ConnectionAlias alias = DispatchFacade.getRuntimeConfigurationIfNotNull().getConnectionAlias(connectionAlias);
			if(!alias.isClientPrefixShared()){
				return umQueueName;
			}
			return (prefix + alias.getPrefix() + "/" + suffix);
		}catch(Exception ex){
			// use the defaults for both the client prefix and the queue name
		}
		return umQueueName;
	}

	/**
	 * Only composite or asynchronous loggers have their running queue's reader thread count
	 * changed.
	 */
	private void updateReaderThreads(IWmLoggerConfig loggerConfig, int readerThreads){
		if(loggerConfig.isComposite() || loggerConfig.isAsynchronous()){
			IWmAuditQueueAdmin iqa = administrator.getAuditQueueAdmin(loggerConfig.getQueue());
			iqa.setReaderThreadsCount(readerThreads);
		}
	}

	/**
	 * update the logging level, destination for each logger 
	 * @throws IOException 
	 */
	public boolean updateLogger(AuditLoggerDefaultConfig loggerConfig) throws IOException {
		// Returned to the caller; true once anything in the config or the defaults store was
		// changed and saved.
		boolean hasChanges = false;		
		boolean recreateLogger = false;
		// flag to check if in-memory cache needs updating
		boolean reinitialize = false;
	
		String loggerName = loggerConfig.getLoggerName();
		// The logger must be cached; a request for an unknown name throws a NullPointerException.
		IWmLoggerConfig savedLoggerConfig = loggers.get(loggerName);
		// We need to replace this each time to make sure its valid or not
		IWmLoggerConfig newLogger = configurator.createLoggerConfig();
		newLogger.setName(loggerName);
		newLogger.setQueue(savedLoggerConfig.getQueue());
		newLogger.setValidate(savedLoggerConfig.getValidate());
		
		// Each queue field below is changed only when the request differs, and any change sets
		// hasChanges.
		IWmQueueConfig savedQueueConfig = queues.get(savedLoggerConfig.getQueue());
		
		// update the queue configuration
		// update only values that have changed
		// Update the back-off time
		long backOffTime = loggerConfig.getBackoff();
		if(backOffTime != savedQueueConfig.getBackoff()){
			savedQueueConfig.setBackoff(backOffTime);
			hasChanges = true;
		}
		// Update the queue size
		if((savedQueueConfig.getMaxSize()==0 && loggerConfig.getQueueSize()!=config.getDefaultMaxSize())
		|| (savedQueueConfig.getMaxSize()!=0 && loggerConfig.getQueueSize()!=savedQueueConfig.getMaxSize())
		){
			// A stored size of 0 means the config default. With default 100000, a request of
			// 100000 against a stored 0 is no change, while 50000 stores 50000; a stored 200
			// changes only when the request is not 200.
			savedQueueConfig.setMaxSize(loggerConfig.getQueueSize());
			hasChanges = true;
		}
		// Update the retries
		if(loggerConfig.getRetries() != savedQueueConfig.getRetries()){
			savedQueueConfig.setRetries(loggerConfig.getRetries());
			hasChanges = true;
		}
		
		// Update the queue type
		if(loggerConfig.isGuaranteed() != savedQueueConfig.isGuaranteed()){
			if(loggerConfig.isGuaranteed()){
				savedQueueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
			} else {
				savedQueueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
			}
			hasChanges = true;
		}
		
		// The request must carry a provider type. A queue without a provider is treated as "lwq",
		// so requesting "lwq" for it is no change.
		String providerType = loggerConfig.getQueueProviderType();
		IWmQueueProvider queueProvider = savedQueueConfig.getProvider();
		// without a saved provider the queue uses lwq
		String oldProviderType = 
			(queueProvider!=null)? 
			AuditConfigUtil.getQueueProviderType(queueProvider.getProviderType()): 
			"lwq";
		boolean updateQueueProvider = false;
		if(!providerType.equals(oldProviderType)){
			updateQueueProvider = true;
		}
		
		// get the queue provider uri
		String providerUri = loggerConfig.getQueueProviderUri();
		String oldProviderUri = (queueProvider!=null)?queueProvider.getURI():null;
		// A null requested URI is never treated as a change.
		if(providerUri!=null && !providerUri.equals(oldProviderUri)){
			updateQueueProvider = true;		
		}
		
		boolean isProviderUM = false;
		boolean updateReaderThreads = false;
		// A changed type or URI installs a new provider: a UM provider with the requested URI and
		// reader count, or the configurator's default provider for any other type.
		if(updateQueueProvider){
			if("um".equals(providerType)){
				queueProvider = configurator.createQueueProvider(
					IWmQueueProvider.QueueProviderType.UM, 
					providerUri,
					loggerConfig.getNumberOfReadersForQueue()
				);
				isProviderUM = true;
			}else{
				queueProvider = configurator.createQueueProvider();
				isProviderUM = false;
			}
			savedQueueConfig.setProvider(queueProvider);
			hasChanges = true;
		}else if(queueProvider!=null 
		&& loggerConfig.getNumberOfReadersForQueue()!=queueProvider.getNumReaderThreads()){
			// With the provider unchanged, a different reader count is written in place and flags
			// a live update of the running queue's readers; this is the only path that sets
			// updateReaderThreads.
			queueProvider.setNumReaderThreads(loggerConfig.getNumberOfReadersForQueue());
			updateReaderThreads = true;
			savedQueueConfig.setProvider(queueProvider);
			hasChanges = true;
		}
		
		// The target queue name is the rule default, or for "um" the prefixed name from
		// getUMQueueName; a UM name that differs from the saved one goes through the provider
		// update path below.
		String queueName = AuditConfigRule.getDefaultQueueName(loggerName);
		if("um".equals(providerType)){
			queueName = getUMQueueName(AuditConfigRule.getDefaultQueueName(loggerName), loggerConfig.getConnectionAlias());
			if(!savedQueueConfig.getName().equals(queueName)){
				updateQueueProvider = true;
				hasChanges = true;
			}
		}
		// a new provider requires the queue and logger to be recreated
		if(updateQueueProvider){
			// The queue is renamed and the new logger points at it. The logger must be recreated,
			// and the caches rebuilt so they are keyed by the new name.
			savedQueueConfig.setName(queueName);
			newLogger.setQueue(queueName);
			recreateLogger = true;
			reinitialize = true;
			hasChanges = true;
		}
		
		// check if the user has changed the destination
		IWmDestinationConfig destinationConfig = destinations.get(savedQueueConfig.getDestination());
		boolean hasDestChanged = false;
		if(destinationConfig==null
		|| AuditConfigRule.isDestinationDatabase(loggerName, destinationConfig.getName())!=loggerConfig.isDestinationDatabase()){
			hasDestChanged = true;
		
			String destName = null;
			String destUri = null;
			boolean isDestinationFS = false;
			// Name and URI come from the request, with the rule defaults for the logger as
			// fallback.
			if(loggerConfig.isDestinationDatabase()){
				destName = loggerConfig.getDBDestinationName();
				if(destName==null){
					destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
				}
				destUri = loggerConfig.getDBDestinationUri();
				if(destUri==null){
					destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
				}
			}else{
				destName = loggerConfig.getFSDestinationName();
				if(destName==null){
					destName = AuditConfigRule.getDefaultFSName(loggerName);
				}
				destUri = loggerConfig.getFSDestinationUri();
				if(destUri==null){
					destUri = AuditConfigRule.getDefaultFSUri(loggerName);
				}
				isDestinationFS = true;
			}
			// An existing destination of that name is reused; otherwise it is created and added to
			// config, and the caches are rebuilt later.
			destinationConfig = destinations.get(destName);
			if(destinationConfig==null){
				//create destination
				destinationConfig = createDestinationCfg(destName, destUri, isDestinationFS);
				//add the destination into config
				config.addDestination(destinationConfig);
				reinitialize = true;
			}
			savedQueueConfig.setDestination(destName);
			hasChanges = true;
		}

		// A changed async flag always recreates the logger. A changed destination recreates only a
		// synchronous logger, which must carry the new destination; an asynchronous one already
		// reaches it through the repointed queue.
		if( (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous())
		|| hasDestChanged ){
			if(!loggerConfig.isAsynchronous()){
				newLogger.setDestination(savedQueueConfig.getDestination());
				recreateLogger = true;
			} else {
				if(loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous()){
					recreateLogger = true;
				}
			}
		}
			
		// Config replacement, saves and cache rebuild happen together under the same lock as the
		// other synchronized methods.
		synchronized (this) {
			if(recreateLogger){
				// The saved logger is removed and the new one added, and the cache entry is
				// overwritten under the same name.
				config.deleteLogger(savedLoggerConfig);
				config.addLogger(newLogger);
				loggers.put(newLogger.getName(), newLogger);
				hasChanges = true;
			}
	
			if(hasChanges){
				saveAuditingConfig();
			}
	
			boolean saveDefaults = false;
			// When the defaults store has no entry, one is built from the request and compared
			// with it.
			AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
			if(isAuditConfig == null){
				isAuditConfig = new AuditLoggerConfigExt(loggerConfig);
			}
			if(isAuditConfig != null && isAuditConfig.isEnabled() != loggerConfig.isEnabled()){
				isAuditConfig.setEnabled(loggerConfig.isEnabled());
				saveDefaults = true;
			}
	
			// The level is changed only for loggers the rules say have a level, and only when the
			// request gives a non-null level that differs.
			if(loggerConfig.getLevel()!=null
			&& AuditConfigRule.hasLevel(loggerName)
			&& !loggerConfig.getLevel().equals(isAuditConfig.getLevel())){
				isAuditConfig.setLevel(loggerConfig.getLevel());
				saveDefaults = true;
			}
			
			if(saveDefaults){
				// Defaults are changed and saved only when the enabled flag or level changed.
				configuratorToStoreDefaults.updateLogger(isAuditConfig);
				configuratorToStoreDefaults.save();
				hasChanges = true;
			}
			
			// Rebuilt after the saves so the caches reflect the renamed queue or the new
			// destination.
			if(reinitialize){
				initConfigInMemory();
			}
	
			if(updateReaderThreads){
				// The reader count goes to the running queue named by the new logger, after the
				// config is already saved.
				updateReaderThreads(newLogger, loggerConfig.getNumberOfReadersForQueue());
			}
		}
		return hasChanges;
	}

	/**
	 * Passes the directory on to the defaults store.
	 */
	public void updateFSDestinationDefault(String dest) throws IOException
	{
	       configuratorToStoreDefaults.updateFSDestinationDefault(dest);
	}

	/**
	 * Changes the flag only in the defaults store's memory; a logger with no defaults entry is
	 * ignored.
	 */
	private void enableLogger(String loggerName, boolean enable) throws IOException
	{
	    AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
	    if (isAuditConfig != null
		&& isAuditConfig.isEnabled() != enable)
	    {
		isAuditConfig.setEnabled(enable);
	    }
	}
	/**
	 * Like the private overload, but saves the defaults store when save is true.
	 */
	public void enableLogger(String loggerName, boolean enable, boolean save) throws IOException 
	{
	    enableLogger(loggerName, enable);
	    
	    if (save)
	    {
		configuratorToStoreDefaults.save();
	    }
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static AuditConfigurator instance() {
		if(auditConfigurator==null){
			auditConfigurator = new AuditConfigurator();
		}
		return auditConfigurator;
	}

	@Override
	public IAuditLoggerConfig createAuditLoggerConfig(
		String loggerName, String queueName, boolean isDatabase,
		boolean isGuaranteed, int queueSize, int retries,
		long waitTime, String level, boolean isAsynchronous,
		boolean isEnabled, String defaultDBName,
		String defaultDBUri, String defaultFSName,
		String defaultFSUri
	){
		// Builds a plain value object from the arguments, unchecked and without touching config;
		// pass it to addLogger or updateLogger to take effect.
		AuditLoggerDefaultConfig auditLoggerConfig =
			new AuditLoggerDefaultConfig(loggerName);
		auditLoggerConfig.setQueueName(queueName);
		auditLoggerConfig.setDestinationDatabase(isDatabase);
		auditLoggerConfig.setGuaranteed(isGuaranteed);
		auditLoggerConfig.setQueueSize(queueSize);
		auditLoggerConfig.setRetries(retries);
		auditLoggerConfig.setBackoff(waitTime);
		auditLoggerConfig.setLevel(level);
		auditLoggerConfig.setAsynchronous(isAsynchronous);
		auditLoggerConfig.setEnabled(isEnabled);
		auditLoggerConfig.setDBDestinationName(defaultDBName);
		auditLoggerConfig.setDBDestinationUri(defaultDBUri);
		auditLoggerConfig.setFSDestinationName(defaultFSName);
		auditLoggerConfig.setFSDestinationUri(defaultFSUri);
		return auditLoggerConfig;
	}
	
	private String encodeSpace(String dir)
	{
		// Only spaces are encoded; for example "C:/my logs" becomes "C:/my%20logs".
		return dir.replaceAll(" ", "%20");
	}

	/**
	 * Creates a default AuditConfig.xml and auditing.cnf if they don't exist yet.
	 * @param file
	 * @param defaultsFile
	 * @throws IOException
	 */
	@Override
	public void createAuditConfigFile(File file, File defaultsFile) throws IOException
	{
		// Whether the core audit data source is available decides which destinations, queues and
		// loggers are written and which destination names the loggers use.
		if(AuditConfigRule.isDatabaseAvailable(ISCOREAUDIT_DSNAME)){
			auditDbExists = true;
		} else {
			auditDbExists = false;
		}
		boolean createAuditConfig = false;
		boolean createAuditDefaults = false;
		// Existing files are kept. Only missing ones are created and flagged for writing.
		if(!file.exists()) 
		{
		    file.createNewFile();
		    createAuditConfig = true;
		}
		if(!defaultsFile.exists()) 
		{
		    defaultsFile.createNewFile();
		    createAuditDefaults = true;
		}
		Writer writer = null; 
		List<AuditLoggerConfigExt> auditDefaults = new ArrayList <AuditLoggerConfigExt> ();
		// If the config file already exists, the XML goes into a StringWriter that is never read.
		// The method still runs to the end, so defaults can be written and legacy properties
		// removed.
		if (createAuditConfig)
		{
		    JournalLogger.logWarning(26, 95, "AuditConfig.xml");
		    writer = new FileWriter(file);
		}
		else
		{
		    writer = new StringWriter();
		}
		PrintWriter pw = new PrintWriter(writer);
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println();
		pw.println("<auditingConfig>");
		pw.println();
		// The server id is written as the current host and port, the same value setServerId
		// compares against.
		pw.println("<server-id>" + AuditLogManager.getHostAndPort() + "</server-id>");
		pw.println();
		pw.println("  <logDestinations>");
		pw.println();
		pw.println("    <logDestination>");
		pw.println("      <name>FailedAuditLog</name>              <!-- required -->");
		// FailedAuditLog gets a file URI, whose spaces File.toURI already encodes; AuditFSDest
		// below gets a dir: URI encoded by encodeSpace.
		File f = new File(getAuditLogDirectory(null), "FailedAudit.log");
		pw.println("      <uri>" + f.toURI() + "</uri> ");
		pw.println("      <rollover frequency=\"daily\" threshold=\"0\"/>");
		pw.println("    </logDestination>");
		pw.println();
		pw.println("    <logDestination>");
		pw.println("   \t  <name>AuditFSDest</name>");
		pw.println("\t  <uri>dir:"+encodeSpace(getAuditLogDirectory(null))+"</uri>");
		pw.println("\t  <rollover frequency=\"daily\" threshold=\"0\"/>");
		pw.println("    </logDestination>");
		pw.println();
		// Four database destinations share one data source URI and differ only by name, matching
		// what getDestinationName(String) hands out.
		if(auditDbExists) {
			pw.println("    <logDestination>");
			pw.println("   \t  <name>CoreAuditDBDest</name> ");
			pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
			if(useTimeZone){
				pw.println("\t  <tstimezone>GMT</tstimezone>");
			}
			pw.println("    </logDestination>");
			pw.println();
			pw.println("    <logDestination>");
			pw.println("   \t  <name>ServiceDBDest</name> ");
			pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
			if(useTimeZone){
				pw.println("\t  <tstimezone>GMT</tstimezone>");
			}
			pw.println("    </logDestination>");
			pw.println();
			pw.println("    <logDestination>");
			pw.println("   \t  <name>SessionDBDest</name> ");
			pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
			if(useTimeZone){
				pw.println("\t  <tstimezone>GMT</tstimezone>");
			}
			pw.println("    </logDestination>");
			pw.println();
			pw.println("    <logDestination>");
			pw.println("   \t  <name>ErrorDBDest</name> ");
			pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
			if(useTimeZone){
				pw.println("\t  <tstimezone>GMT</tstimezone>");
			}
			pw.println("    </logDestination>");
			pw.println();
		}
		pw.println("  </logDestinations> ");
		pw.println();
		pw.println("  <queues>");
		
		pw.println();
		// Default maximum size for queues that set none of their own.
		pw.println("    <default-max-size>100000</default-max-size>");
		pw.println("	<read-timeout-millisecs>1000</read-timeout-millisecs>");
		pw.println();
		// The two retry queues have no destination of their own.
		pw.println("  	<queue>");
		pw.println("  	  <name>GuaranteedRetryQueue</name>        <!-- required -->");
		pw.println("  	  <type>guaranteed</type>");
		pw.println("    </queue>");
		pw.println();
		pw.println("  	<queue>");
		pw.println("	  <name>VolatileRetryQueue</name>         <!-- required -->");
		pw.println("  	  <type>volatile</type>");
		pw.println("    </queue> ");
		pw.println();
		pw.println("    <queue>");
		// Seven logger queues are always written: volatile, 3 retries and a 5000 ms backoff, with
		// the destination from getDestinationName(String).
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Service Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("Service Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		pw.println("    <queue>");
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("ServiceAssoc Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		pw.println("    <queue>");
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Error Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("Error Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		pw.println("    <queue>");
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Session Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("Session Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		pw.println("    <queue>");
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Security Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("Security Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		pw.println("    <queue>");
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("Guaranteed Delivery Inbound Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		pw.println("    <queue>");
		pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger") + "</name>");
		pw.println("       <type>volatile</type>");
		pw.println("       <destination>" + getDestinationName("Guaranteed Delivery Outbound Logger") + "</destination>");
		pw.println("       <num-retries>3</num-retries>");
		pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
		pw.println("    </queue>");
		pw.println();
		// The Service Custom Field and Document logger queues exist only when the audit database
		// is available.
		if(auditDbExists) {
			pw.println("    <queue>");
			pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Service Custom Field Logger") + "</name>");
			pw.println("       <type>volatile</type>");
			pw.println("       <destination>" + getDestinationName("Service Custom Field Logger") + "</destination>");
			pw.println("       <num-retries>3</num-retries>");
			pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
			pw.println("    </queue>");
			pw.println();
			pw.println("    <queue>");
			pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Document Logger") + "</name>");
			pw.println("       <type>volatile</type>");
			pw.println("       <destination>" + getDestinationName("Document Logger") + "</destination>");
			pw.println("       <num-retries>3</num-retries>");
			pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
			pw.println("    </queue>");
			pw.println();				
		}
		pw.println("  </queues>");
		pw.println();
		pw.println("  <loggers>");
		pw.println();
		
		/**
		 * Write each logger and collect its defaults for auditing.cnf
		 **/
		// Service Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>Service Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Service Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("Service Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		// The enabled flag comes from the legacy property reader. The service loggers also get a
		// boolean and the level from AuditLevelProvider, and every entry uses the fixed file
		// system URI "dir:./logs" whatever directory is configured.
		AuditLoggerConfigExt auditConfig = new AuditLoggerConfigExt("Service Logger", loggersToPropertyMap.get("Service Logger").isEnabled(), true, AuditLevelProvider.getLevel(), "ServiceDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		// ServiceAssoc Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>ServiceAssoc Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("ServiceAssoc Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		auditConfig = new AuditLoggerConfigExt("ServiceAssoc Logger", loggersToPropertyMap.get("ServiceAssoc Logger").isEnabled(), true, AuditLevelProvider.getLevel(), "ServiceDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		// Session Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>Session Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Session Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("Session Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		auditConfig = new AuditLoggerConfigExt("Session Logger", loggersToPropertyMap.get("Session Logger").isEnabled(), "SessionDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		// Error Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>Error Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Error Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("Error Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		auditConfig = new AuditLoggerConfigExt("Error Logger", loggersToPropertyMap.get("Error Logger").isEnabled(), "ErrorDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		// Security Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>Security Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Security Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("Security Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		auditConfig = new AuditLoggerConfigExt("Security Logger",loggersToPropertyMap.get("Security Logger").isEnabled(), "CoreAuditDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		// Guaranteed Delivery Inbound Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>Guaranteed Delivery Inbound Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("Guaranteed Delivery Inbound Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Inbound Logger", loggersToPropertyMap.get("Guaranteed Delivery Inbound Logger").isEnabled(), "CoreAuditDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		// Guaranteed Delivery Outbound Logger
		pw.println("\t<logger>");
		pw.println("\t\t<name>Guaranteed Delivery Outbound Logger</name>\t");
		pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger") + "</queue>");
		pw.println("        <destination>" + getDestinationName("Guaranteed Delivery Outbound Logger") + "</destination>");
		pw.println("\t\t<validate>false</validate>");
		pw.println("\t</logger>");
		pw.println();
		auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Outbound Logger", loggersToPropertyMap.get("Guaranteed Delivery Outbound Logger").isEnabled(), "CoreAuditDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
		auditDefaults.add(auditConfig);

		if(auditDbExists) {
			// Service Custom Field Logger
			pw.println("\t<logger>");
			pw.println("\t\t<name>Service Custom Field Logger</name>\t");
			pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Service Custom Field Logger") + "</queue>");
			pw.println("        <destination>" + getDestinationName("Service Custom Field Logger") + "</destination>");
			pw.println("\t\t<validate>false</validate>");
			pw.println("\t</logger>");
			pw.println();
			auditConfig = new AuditLoggerConfigExt("Service Custom Field Logger", loggersToPropertyMap.get("Service Custom Field Logger").isEnabled(), true, AuditLevelProvider.getLevel(), "ServiceDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
			auditDefaults.add(auditConfig);

			// Document Logger
			pw.println("\t<logger>");
			pw.println("\t\t<name>Document Logger</name>\t");
			pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Document Logger") + "</queue>");
			pw.println("        <destination>" + getDestinationName("Document Logger") + "</destination>");
			pw.println("\t\t<validate>false</validate>");
			pw.println("\t</logger>");
			pw.println();
			// The Document Logger's defaults name no file system destination or URI.
			auditConfig = new AuditLoggerConfigExt("Document Logger", loggersToPropertyMap.get("Document Logger").isEnabled(), "CoreAuditDBDest", ISCOREAUDIT_DSNAME, null, null);
			auditDefaults.add(auditConfig);
		}
		pw.println("  </loggers>");
		pw.println();
		pw.println("</auditingConfig>");
		pw.close();
		// The entries are collected on every call but stored and saved only when the defaults file
		// was newly created.
		if (createAuditDefaults)
		{
		    JournalLogger.logWarning(25, 95, "auditing.cnf");
		    configuratorToStoreDefaults.addLogger(auditDefaults);
		    configuratorToStoreDefaults.save(defaultsFile);
		}
		// Runs after the legacy property readers have been consulted above, so their values are
		// taken before the keys are removed.
		removeObsoleteProperties();
	}

	/**
	 * Without the audit database every logger writes to AuditFSDest. With it, service loggers go
	 * to ServiceDBDest, session and error loggers to their own destinations, and all others to
	 * CoreAuditDBDest.
	 */
	private String getDestinationName(String logger)
	{
		if (auditDbExists)
		{
			if ("Service Logger".equals(logger)
				|| "ServiceAssoc Logger".equals(logger)
				|| "Service Custom Field Logger".equals(logger))
			{
				return "ServiceDBDest";
			}
			else 
			if ("Session Logger".equals(logger))
			{
				return "SessionDBDest";
			}
			else 
			if ("Error Logger".equals(logger))
			{
				return "ErrorDBDest";
			}
			else 
			{
				return "CoreAuditDBDest";
			}
		}
		else
		{
			return "AuditFSDest";
		}
	}

	/**
	 * Compares the log directory property with the Error Logger's default file system URI. When
	 * they differ, an unusable directory gives a warning and resets the property, while a usable
	 * one rewrites the AuditFSDest and FailedAuditLog URIs in the config file and the defaults
	 * store. Any exception becomes an AuditException.
	 */
	private void checkLoggingDirectory() throws AuditException
	{
		String propertyVal = System.getProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
        // A property set to an empty string is treated as unset.
        if (propertyVal.length() == 0) propertyVal = AUDITLOG_DIR_DFLT;
		// The Error Logger must have a defaults entry with a file system URI, or this throws
		// before the comparison.
		String currentVal = configuratorToStoreDefaults.getLogger("Error Logger").getFSDestinationUri();
		if(!currentVal.equals(propertyVal)) {
			try {
				String dirNm = getAuditLogDirectory(propertyVal);
				File dir = new File(dirNm);
				// The directory must already exist, be a directory and be writable; it is never
				// created here.
				if(!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
					JournalLogger.logWarning(24, 95, currentVal);
					System.setProperty(AuditConfigurator.AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
				} else {
					String directoryURI = "dir:" + dirNm;
					String failedAuditURI = new File(dir, "FailedAudit.log").toURI().toString();
					AuditConfigParsingUtil.setLogDestinationURI("AuditFSDest", encodeSpace(directoryURI));
					AuditConfigParsingUtil.setLogDestinationURI("FailedAuditLog",failedAuditURI);
					configuratorToStoreDefaults.updateFSDestinationDefault(propertyVal);
				}
			}catch (Exception e){
				throw new AuditException(e);
			}
		}
	}
	
	/**
	 * Return an absolute dir name with '\' replaced by '/'.
	 */
	private static String getAuditLogDirectory(String dest) {
		// If auditLogDirectory is set then use it
		String dirName = dest;
		
		// With no directory given, the property or its default is used, so a null argument
		// resolves to the configured audit log directory.
		if(dirName == null){
			dirName = System.getProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
			// make sure that action is taken if the property is explicitly set to empty
			if (dirName.length() == 0) dirName = AUDITLOG_DIR_DFLT; 
		}

		File dir = new File(dirName);
		// Relative names resolve against the server's home directory. Backslashes become '/', for
		// example "C:\x\logs" becomes "C:/x/logs".
		if (!dir.isAbsolute())
		{
			dirName = new File(Server.getHomeDir(), dirName).getAbsolutePath();
		}
		// use '/' in dir names, even on Windows.
		return dirName.replace('\\','/');
	}
}
