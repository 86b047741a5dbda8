package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.NonstopConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;
import net.sf.ehcache.config.generator.ConfigurationUtil;

/**
 * This class helps manage cluster aware CacheManager configuration
 * 
 */
public class CacheManagerConfig {

	public static final char FORWARD_SLASH = '/';

	// keys/ids to configuration objects
	private static ConcurrentHashMap<String,String> namesToFilenames;

	// I18N errors
	protected static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.CacheMsgBundle");
	// CacheManager
	private static int CM_PARSING_ERR = 1;
	private static int BAD_CM_FOR_LIC = 15;
	private static int CM_ILLEGAL_CHARS = 20;
	private static int CM_START_END = 21;
	private static int CM_RESERVED_WORD = 22;
	private static int ERR_UPDATING_CFG = 23;
	private static int NULL_CM_NAME = 26;
	private static int DUP_CM_NAME = 27;
	private static int CM_LIC_VIOLATION = 39;
	private static int CFG_MISMATCH = 53;
	private static int FIX_CFG_MISMATCH = 54;
	private static int CFG_FILE_DEL = 57;
	private static int NO_BIG_MEM_LIC = 63;

	// Cache - Debug
	private static int READING_CM_CFG = 65;
	private static int IS_A_SYSTEM_CM = 66;
	private static int READ_CM_CFG = 67;
	private static int NO_CM_WITH_SAFE_BOOT = 68;
	private static int INITIALIZING_CM = 69;
	private static int CM_INITIALIZED = 70;
	
	private static int SHUTTING_DOWN_MSG = 74;
	private static int SHUTDOWN_MSG = 75;
	private static int INVALID_CONFIG = 78;
	
	// Unexpected Error Codes
	private static int EXCEPTION = 9998;

	// constants
	public static final int DEFAULT_CACHE_MANAGER_PARALLEL_THREADS = 5;
	public static final String KEY_CACHE_MANAGER_PARALLEL_THREADS = "watt.server.cachemanager.parallelThreads";
	public static final String KEY_CACHE_MANAGER_CONNECT_TIMEOUT = "watt.server.cachemanager.connectTimeout";
	public static final String KEY_CACHE_MANAGER_LOGS_DIRECTORY = "watt.server.cachemanager.logsDirectory";
	
	public static final String CORE_CACHE_MANAGER_FILENAME = "ZallaDor-IS-Core.xml";
	public static final String SERVICE_CACHE_MANAGER_FILENAME = "ZallaDor-IS-Services.xml";
	
	private static boolean isInitialized = false;

	
	/**
	 * Initialize all the cache managers that are defined in the Caching file. A valid
	 * license must exist if using either Big Memory or Terracotta clustering.
	 * 
	 * @return true If all cache managers successfully load, false if one more more
	 *         managers fails to load.
	 *         
	 *         Note: cache manager will not be initialized if the server is in
	 *         safe boot.
	 */
	public static boolean init(){
		// Reset first so isInitialized() reports false while the reload runs, and stays false if
		// reading fails.
		isInitialized = false;
		
		// set up logs directory
		if(Strings.isEmpty(System.getProperty("com.zallador.tc.client.logs.directory"))){
			// An existing client log directory property takes priority. Only an empty or unset one
			// is filled, from watt.server.cachemanager.logsDirectory or "logs/tc-client-logs".
			System.setProperty("com.zallador.tc.client.logs.directory",
					System.getProperty(KEY_CACHE_MANAGER_LOGS_DIRECTORY, "logs/tc-client-logs"));
		}
		// set up TC client timeout
		System.setProperty("com.tc.tc.config.total.timeout",
					System.getProperty(KEY_CACHE_MANAGER_CONNECT_TIMEOUT, "60000"));
		// set caching type to Ehcache
		System.setProperty("watt.server.cluster.cacheType", "ehcache");
		
		final File[] files = getConfigFiles();
		// The name map is replaced on every init, so names from an earlier run are forgotten
		// before the files are read again.
		namesToFilenames = new ConcurrentHashMap<String,String>();
		// listFiles returns null when the caching directory is missing or unreadable. That case
		// counts as success with no managers.
		if (files != null) {
			isInitialized = readConfigurations(files);
		} else {
			isInitialized = true;
		}
		return isInitialized;
	}

	public static boolean isInitialized(){
		return isInitialized;
	}

	/**
	 * Read configuration files
	 * 
	 * @param files
	 */
	private static boolean readConfigurations(File[] files) {
		// instantiate the reader threads.
		int numOfThreads = Integer.getInteger(KEY_CACHE_MANAGER_PARALLEL_THREADS, 
				DEFAULT_CACHE_MANAGER_PARALLEL_THREADS);
		// The pool size is kept in 1..10. Values below 1 fall back to 5 and values above 10 are
		// capped at 10, so 0 gives 5 and 25 gives 10.
		if (numOfThreads < 1) {
			numOfThreads = DEFAULT_CACHE_MANAGER_PARALLEL_THREADS;
		}
		else if (numOfThreads > 10) {
			numOfThreads = 10;
		}

		final ExecutorService executor = Executors.newFixedThreadPool(numOfThreads);
		final ArrayList<Callable<Boolean>> readers = 
				new ArrayList<Callable<Boolean>>(files.length);
		for (final File file : files) {
			
			// Directories and unreadable files matching *.xml are skipped silently, not reported
			// as failures.
			if (file.isFile() && file.canRead()) {
				readers.add(new CacheManagerReader(file));
			}
		}
		//wait and see if all threads Succeed
		List<Future<Boolean>> results = null;
		try {
			// invokeAll blocks until every reader finishes, so all results are complete before the
			// loop below.
			results = executor.invokeAll(readers);
		}catch (InterruptedException ie) {
			// Restore the interrupted status
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			return false;
		}
		
		// If invokeAll was interrupted, results is still null and this loop throws
		// NullPointerException with the interrupt flag set.
		for (final Future<Boolean> result : results) {
			try {
				if (!result.get().booleanValue()) {
					// Returning on the first failure skips executor.shutdown(), so the pool
					// threads of a failed run are left running.
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		
		executor.shutdown();
		// Check every minute to see if executor has shutdown. Just to
		// make sure the all the read threads are completed.
		while (!executor.isTerminated()) {
			try {
				executor.awaitTermination(60L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// continue
			}
		}
		return true;
	}

	/**
	 * Read the specified CacheManager configuration from a file
	 * 
	 * @param File
	 *            Cache confuration file
	 * @param if
	 *            true, check for duplicate CacheManager instances
	 */
	public static void readConfiguration(final File file, final boolean checkForDuplicate, final boolean createCacheMgr)
					throws CacheException{
		
		Configuration cfg = null;

		// check for config migration...
		if (CacheManagerMigrator.migrateCacheManager(file)) {
			JournalLogger.logDebugPlus(READING_CM_CFG, 17, file.getAbsolutePath());
			cfg = ConfigurationFactory.parseConfiguration(file);
			try {
				writeCacheManagerConfig(cfg, file);
			} catch (IOException e) {
				// this error will not be custom...
				throw new CacheException("Error encountered saving migrated configuration.");
			}
			JournalLogger.logDebugPlus(READ_CM_CFG, 17, new Object[] { cfg.getName(), file.getAbsolutePath() });
		}

		// Parse config
		if (cfg == null) {
			JournalLogger.logDebugPlus(READING_CM_CFG, 17, file.getAbsolutePath());
			cfg = ConfigurationFactory.parseConfiguration(file);
			JournalLogger.logDebugPlus(READ_CM_CFG, 17, new Object[] { cfg.getName(), file.getAbsolutePath() });
		}
		String cmName = cfg.getName();

		// scenario of incomplete config
		if (cmName == null) {
			MessageFormatter formatter = new MessageFormatter(bundle);
			String msg = formatter.format(17, NULL_CM_NAME, new Object[] { file.getAbsolutePath() });
			throw new CacheException(msg);
		}

		// scenario of system cache configuration that should be clusterized or
		// declusterized
		if (isSystemCacheManager(cmName) && toggleCacheManager(cmName)) {
			JournalLogger.logDebugPlus(IS_A_SYSTEM_CM, 17, cmName);

			try {
				// clusterize the config if IS is clustered, or is configured for
				// clustering but is not yet running or initialized
				if (ClusterManager.isCurrentlyClustered() 
						|| (ClusterManager.isConfigForCluster() && !Server.isRunning())
						|| (ClusterManager.isConfigForCluster() && !ClusterManager.isInitialized())) {
					toggleClusterConfigurationFile(file, true, ClusterManager.getTsaURLs());
					// re-read config
					cfg = ConfigurationFactory.parseConfiguration(file);
					cmName = cfg.getName();
				}
				else if ((ClusterManager.isConfigForCluster() || ClusterManager.isPendingRestart()) && 
						ClusterManager.isCurrentlyClustered()) {
					// IS is currently clustered and is configured for clustering
				}
				
				else {
					// IS is not clustered, is not configured for clustering, read config as a regular file
					toggleClusterConfigurationFile(file, false, null);
					// re-read config
					cfg = ConfigurationFactory.parseConfiguration(file);
					cmName = cfg.getName();
				}

			} catch (ServiceException ex) {
				throw new CacheException(ex.getLocalizedMessage());
			}
		}

		// clean up cache manager name to "factory" name
		cmName = declusterizeName(cmName);

		// Names are compared ignoring case. Re-reading the same file name is allowed, so only a
		// second file with the same manager name is rejected.
		if (checkForDuplicate && cacheManagerExists(cmName)) {
			String otherFile = getSimpleFileName(namesToFilenames.get(cmName));
			// If the file found with the same declusterized name is different from
			// the actual file read
			if (!file.getName().equals(otherFile)) {
				MessageFormatter formatter = new MessageFormatter(bundle);
				String msg = formatter.format(17, DUP_CM_NAME, new Object[] { cmName, otherFile, file.getName() });
				throw new CacheException(msg);
			}
		}

		// replace canonical disk store path with actual disk store path in cacheconfig
		convertCanonicalPathToActualPathAndUpdateConfig(cmName, cfg);
		// add to managers
		namesToFilenames.put(cmName, file.getAbsolutePath());

		// create the actual cache manager in memory only if requested
		if (createCacheMgr) {
			// create cache manager if not in safe boot
			if (!Server.isSafeBoot()) {
				// If the license check fails, the manager is not created and no exception is
				// thrown. The failure shows only in the logs.
				if (validateLicense(cmName, cfg, true)) {
					JournalLogger.logDebugPlus(INITIALIZING_CM, 17, cmName);
					CacheManager cm = CacheManager.newInstance(cfg);

					JournalLogger.logDebugPlus(CM_INITIALIZED, 17, cmName);
					checkforConfigMismatches(cfg, cm);
				}
			} else {
				JournalLogger.logDebugPlus(NO_CM_WITH_SAFE_BOOT, 17, cmName);
			}
		}
	}

	/**
	 * Helper method for making sure the disk store path used by internal cache 
	 * is relevant to the environment and not to be remembered from what the 
	 * cache configs were created for.
	 * 
	 * @param cmName cacheManager name
	 * @param cfg Configuration to alter its disk store path
	 */
	private static void convertCanonicalPathToActualPathAndUpdateConfig(final String cmName, Configuration cfg) {
		DiskStoreConfiguration diskStoreConfiguration = cfg.getDiskStoreConfiguration();
		
		if (diskStoreConfiguration != null) {
			final String actualPath = convertCanonicalPathToActualPath(cmName, diskStoreConfiguration.getPath());

			diskStoreConfiguration.setPath(actualPath);
		}
	}
	
	/**
	 * Helper method for making sure the disk store path used internally by cache 
	 * is relevant to the environment and not to be remembered from what the cache
	 * configs were created for. It converts  "/"s in temporary disk store paths with 
	 * the system dependent file separator character so that terracottaized cache operations work
	 * correctly.
	 * 
	 * @param cmName cacheManager name
	 * @param canonicalPath canonical disk store path to convert
	 * @return actual path with correct file separators
	 */
	private static String convertCanonicalPathToActualPath(final String cmName, final String canonicalPath) {
		String actualPath = canonicalPath;

		// Only the product's own temp disk store path, stored with '/', is rewritten. User-set
		// paths are left untouched. For example, "a/b" becomes "a\b" on Windows.
		if (canonicalPath != null && (EhcacheConfigUtil.getDiskStorePath(cmName).
				equals(canonicalPath))) {
			actualPath = actualPath.replace(FORWARD_SLASH, File.separatorChar);
		}

		return actualPath;
	}
	
	/**
	 * Helper method for making sure the disk store path used internally by cache 
	 * is relevant to the environment and not to be remembered from what the 
	 * cache configs were created for.
	 * 
	 * @param cmName cacheManager name
	 * @param cfg Configuration to alter its disk store path
	 */
	private static void convertActualPathToCanonicalPathAndUpdateConfig(final String cmName, Configuration cfg) {
		DiskStoreConfiguration diskStoreConfiguration = cfg.getDiskStoreConfiguration();
		if (diskStoreConfiguration != null) {
			final String canonicalPath = convertActualPathToCanonicalPath(cmName, diskStoreConfiguration.getPath());

			diskStoreConfiguration.setPath(canonicalPath);
		}
	}
	
	/**
	 * Helper method for making sure the disk store path used internally by cache 
	 * is relevant to the environment and not to be remembered from what the cache
	 * configs were created for. It converts system dependent file separator characters
	 * in temporary disk store paths with "/" so that terracottaized cache operations work
	 * correctly.
	 * 
	 * @param actualPath actual disk store path to convert
	 * @return canonical path
	 */
	public static String convertActualPathToCanonicalPath(final String cmName, final String actualPath) {
		String canonicalPath = actualPath;
		// convert actual back to canonical one for temp directories used by 
		// internal caches
		if (actualPath != null && (actualPath.equals((EhcacheConfigUtil.getDiskStorePath(cmName)
				.replace(FORWARD_SLASH, File.separatorChar))))) {
			canonicalPath = EhcacheConfigUtil.getDiskStorePath(cmName);
		}
		return canonicalPath;
	}
	
	/**
	 * Read the specified CacheManager configuration. A check on duplicates is performed
	 * 
	 * @param File
	 *            Cache confuration file
	 * @throws CacheException
	 *             on error
	 */
	public static void readConfiguration(final File file)
					throws CacheException{
		readConfiguration(file,true, true);
	}

	/*
	 * Given a CacheManager configuration check to see if there are any mismatches between the copy
	 * stored in Terracotta server and the one which was retrieved from ehcache configuration file.
	 * In case of any mismatch, log a warning for each mismatching cache and a final warning
	 * suggesting to fix the mismatch.
	 */
	private static void checkforConfigMismatches(Configuration localCfg, CacheManager cm) {

		Map<String, CacheConfiguration> map = localCfg.getCacheConfigurations();

		// get a collection of cache config from the cache which is locally created
		// to be compared with the one which might be retrieved from Terracotta server
		// if this cache manager is terracotta clustered
		Collection<CacheConfiguration> ccfgs = map.values();
		boolean mismatchFound = false;
		CacheConfigDiffer differ = new CacheConfigDiffer();
		
		for (CacheConfiguration localCcfg : ccfgs) {
			final String cName = localCcfg.getName();
			
			final Cache cache = cm.getCache(cName);
			if (cache != null && cache.isTerracottaClustered()) {
				final CacheConfiguration distribCcfg = cache.getCacheConfiguration();
				if (differ.configsAreDifferent(localCcfg, distribCcfg)) {
					mismatchFound = true;
					JournalLogger.logWarning(CFG_MISMATCH, 17, cName, cm.getName());
				}
			}
		}
		if (mismatchFound) {
			JournalLogger.logWarning(FIX_CFG_MISMATCH, 17);
		}
	}

	/**
	 * Reload a configuration. This method drops the CacheManager from memory and from state, then
	 * reloads the configuration.
	 * 
	 * @param cacheMgrName
	 *            cache name
	 * @throws CacheException
	 *             on error
	 */
	public static void reloadConfiguration(final String cacheMgrName)
					throws CacheException {
		final CacheManager cacheManager = getCacheManager(cacheMgrName);
		// Only a live manager is reloaded. A stopped or unknown one is left alone, and the
		// duplicate check is skipped because the same file is read again.
		if(cacheManager != null && cacheManager.getStatus().equals(Status.STATUS_ALIVE)){
			cacheManager.shutdown();
			final String fileNm = namesToFilenames.get(declusterizeName(cacheMgrName));
			// If the live name is not registered in namesToFilenames, fileNm is null and new
			// File(null) throws NullPointerException.
			readConfiguration(new File(fileNm), false, true);
		}
	}

	/**
	 * Remove a CacheManager and its configuration from memory and state. 
	 * 
	 * @param cacheMgrName
	 * 		Cache Manager name to remove
	 */
	public static void removeCacheManager(final String cacheMgrName) {
		final String cmName = declusterizeName(cacheMgrName);
		String fileName = namesToFilenames.get(cmName);
		// An unregistered name falls back to the conventional file name, which is relative to the
		// working directory rather than the caching directory.
		if(fileName == null){
			fileName = cacheManagerNameToFileName(cacheMgrName);
		}else{
			namesToFilenames.remove(cmName);
		}
		// delete file from disk
		final File cfgFile = new File(fileName);
		if (cfgFile.exists()) {
			// The delete result is ignored, so a file that cannot be deleted stays and is picked
			// up again on the next init.
			cfgFile.delete();
		}
		if (cacheManagerCreated(cmName)) {
			final CacheManager cm = getCacheManager(cmName);
			if (cm != null) {
				cm.shutdown();
			}
		}
	}
	
	public static void shutdownCacheManager(final String cacheMgrName) throws CacheException{
		
		if(cacheManagerCreated(cacheMgrName)){
			final CacheManager cm = getCacheManager(cacheMgrName);
			// This throws NullPointerException if the manager is found under the clusterized name
			// but not under the name getCacheManager tries.
			if(cm.getStatus().equals(Status.STATUS_ALIVE)){
				cm.shutdown();
			}
		}
	}

	/**
	 * Save a cache manager configuration. Update state if the configuration is not found.
	 * 
	 * @param cacheMgrConfig
	 *            Cache configuration to save
	 * @param checkForLicense
	 *            Enforce the license for the given configuration
	 * @throws IOException
	 *             On error
	 */
	public static void saveCacheManagerConfig(final Configuration cacheMgrConfig, final boolean checkForLicense) 
					throws IOException{
		final String cmName = declusterizeName(cacheMgrConfig.getName());
		validateName(cmName);
		if (checkForLicense) {
			// On a license failure the previous on-disk config is re-read without creating a
			// manager, so namesToFilenames and the disk store path match the file again before the
			// throw.
			if (!validateLicense(cmName, cacheMgrConfig, false)) {
				String fileName = namesToFilenames.get(cmName);
				if(fileName !=null){
					// reset to use previous config
					readConfiguration(new File(fileName), false, false);
				}
				MessageFormatter formatter = new MessageFormatter(bundle);
				String msg = formatter.format(17, CM_LIC_VIOLATION, new Object[] { cmName });
				throw new UnsupportedOperationException(msg);
			}
		}
		// Dynamic config is forced on and the update check forced off on every save, so saved
		// files always carry these settings.
		if (!cacheMgrConfig.getDynamicConfig()) {
			cacheMgrConfig.setDynamicConfig(true);
		}
		if (cacheMgrConfig.getUpdateCheck()) {
			cacheMgrConfig.setUpdateCheck(false);
		}
		
		// replace actual disk store path with canonical one in cacheconfig
		convertActualPathToCanonicalPathAndUpdateConfig(cmName, cacheMgrConfig);

		//file name dictated via CacheManager name
		File file = null;
		String fileName = namesToFilenames.get(cmName);
		if(fileName == null){
			// New managers get a file named after the manager name in the caching directory.
			// Existing ones keep their registered path even if it was named differently.
			file = new File(getConfigurationDir(), cacheManagerNameToFileName(cmName));
		}else{
			file = new File(fileName);
		}

		writeCacheManagerConfig(cacheMgrConfig, file);
		namesToFilenames.put(cmName, file.getAbsolutePath());
		
		// replace canonical disk store path with actual disk store path for internal caches
		// for internal purposes so that terracottaized cache operations work correctly.
		convertCanonicalPathToActualPathAndUpdateConfig(cmName, cacheMgrConfig);
	}

	public static void saveCacheManagerConfig(final Configuration cacheMgrConfig)
        throws IOException {
		saveCacheManagerConfig(cacheMgrConfig, true);
	}

	/**
	 * Writes a cacheManager configuration to a file as plain text, using XML.
	 * 
	 * @param cacheMgrConfig
	 *            The configuration for CacheManager that will be output.
	 * @param outFile
	 *            the location of the file where the output will be written
	 */
	public static void writeCacheManagerConfig(final Configuration cacheMgrConfig, final File outFile) 
		throws IOException {
		final String text = ConfigurationUtil.generateCacheManagerConfigurationText(cacheMgrConfig);
		FileOutputStream fsStream = new FileOutputStream(outFile);
		OutputStreamWriter writer = new OutputStreamWriter(fsStream, "UTF-8");
		writer.write(text);
		// If write throws, the writer is not closed and the file handle stays open until it is
		// garbage collected.
		writer.close();
	}
	
	/**
	 * Returns the named CacheManager
	 * 
	 * @param cacheMgrName
	 *            CacheManager name
	 * @return CacheManager instance with the given name if an instance exists, otherwise null
	 */
	public static CacheManager getCacheManager(final String cacheMgrName) {
		
		CacheManager cacheMgr = null;
		String clusterizedName = clusterizeName(cacheMgrName, false);
		String declusterizedName = declusterizeName(cacheMgrName);
		
		// The plain name is tried first, then the clusterized one, so callers may pass either
		// form.
		cacheMgr = CacheManager.getCacheManager(declusterizedName);
		if (cacheMgr == null){
			cacheMgr = CacheManager.getCacheManager(clusterizedName);
		}
		
		return cacheMgr;
	}

	/**
	 * Start a CacheManager from its configuration, if the CacheManager is found. Do nothing if the
	 * CacheManager has been instantiated.
	 * 
	 * @param cacheMgrName
	 *            CacheManager to start
	 * @return true of the CacheManager was could was found, false otherwise.
	 */
	public static boolean startCacheManager(final String cacheMgrName) {
		boolean started = false;
		CacheManager cm = CacheManager.getCacheManager(cacheMgrName);
		// A missing or stopped manager is restarted by reading its file again with the duplicate
		// check. A live one is left as it is and reports false.
		if (cm == null || !cm.getStatus().equals(Status.STATUS_ALIVE)) {
			final String fileNm = namesToFilenames.get(declusterizeName(cacheMgrName));
			if (fileNm != null) {
				readConfiguration(new File(fileNm));
				started = true;
			}
		} 
		return started;
	}

	/**
	 * Returns the Cache configuration for the CacheManager with the given name
	 * 
	 * @param cacheMgrName
	 *            CacheManager to find
	 * @return Cache configuration for the CacheManager, null if configuration could not be found
	 */
	public static Configuration getCacheManagerConfiguration(final String cacheMgrName) {
		Configuration cfg = null;
		
		String cmName = declusterizeName(cacheMgrName);
		String fileNm = namesToFilenames.get(cmName);
		
		if (fileNm != null) {
			final File file = new File(fileNm);
			if (file.exists()) {
				cfg = ConfigurationFactory.parseConfiguration(file);
			}
		}
		return cfg;
	}
	
	/**
	 * Returns all of the Cache configurations defined under the cache config folder.
	 * 
	 * @return Collection of the cache manager configurations that could be parsed.
	 */
	public static Collection<Configuration> getCacheManagerConfigurations() {
		final File[] files = getConfigFiles();
		// If the caching directory is missing, files is null and this throws NullPointerException,
		// unlike init, which handles that case.
		final ArrayList<Configuration> cfgs = new ArrayList<Configuration>(files.length);
		for (final File file : files) {
			if (file.exists()) {
				try {
					// A file that fails to parse is logged and skipped, so the result can hold
					// fewer configurations than there are files.
					cfgs.add(ConfigurationFactory.parseConfiguration(file));
				} catch (CacheException e) {
					JournalLogger.logError(CM_PARSING_ERR, 16, e.getLocalizedMessage());
					AuditLogManager.errorLog(e);
				}
			}
		}
		return cfgs;
	}

	/**
	 * Convert from cacheManager name to file name
	 * 
	 * @param cacheMgrName
	 *            CacheManager name
	 */
	public static String cacheManagerNameToFileName(final String cacheMgrName) {
		String cmgrName = declusterizeName(cacheMgrName);
		// For example, "ZallaDor.IS.Core" becomes "ZallaDor-IS-Core.xml". Spaces become '_' in
		// file names but are kept in directory names.
		final String fileNm = cmgrName.replace('.', '-').replace(' ', '_');
		return fileNm + ".xml";
	}
	
	public static String cacheManagerNameToDirectoryName(final String cacheMgrName) {
		String cmgrName = declusterizeName(cacheMgrName);
		return cmgrName.replace('.', '-');
	}
	
	/**
	 * Enable distributed configuration on all system cacheManagers, if cache is available
	 * 
	 * @param tsaURLs
	 * @throws ServiceException
	 */
	public static void enableClustering(final String tsaURLs, boolean rejoin) throws ServiceException{
		toggleClusterConfigurations(true, tsaURLs, rejoin);
	}
	
	/**
	 * Disable distributed configuration on all system cacheManagers
	 * 
	 * @throws ServiceException
	 */
	public static void disableClustering() throws ServiceException{
		toggleClusterConfigurations(false, null, false);
	}
	
	/**
	 * Set the distributed configuration on all system cacheManagers
	 * 
	 * @param clustered	Mark clustered on all system cacheManagers
	 * @throws ServiceException
	 */
	private static void toggleClusterConfigurations(boolean clustered, String tsaURLs, boolean rejoin) 
			throws ServiceException{
		// get list of config files
		File[] files = getConfigFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isFile() && file.canRead()) {
					// find and toggle the configuration files
					toggleClusterConfigurationFile(file, clustered, tsaURLs);
				}
			}
		}
	}
	
	/**
	 * Set the distributed configuration on the single cacheManager file
	 * 
	 * @param file
	 * @param clustered
	 * @param tsaURLs
	 * @throws ServiceException
	 */
	private static void toggleClusterConfigurationFile(File file, boolean clustered, String tsaURLs) 
			throws ServiceException{
		if(file != null && file.isFile() && file.canRead() && isSystemCacheManager(file.getName()) 
				&& toggleCacheManager(file.getName())){
			try{
				Configuration cfg = ConfigurationFactory.parseConfiguration(file);
				// The Terracotta config is added only when clustering is requested and URLs are
				// given. A null or empty tsaURLs declusterizes even when clustered is true.
				boolean tsaDefined = (tsaURLs != null && !tsaURLs.isEmpty());
				// ensure system cache and allowed to toggle
				if (isSystemCacheManager(cfg.getName()) && toggleCacheManager(cfg.getName())){
					String cmName;
					// clusterize or declusterize			
					if (clustered && tsaDefined) {
						cmName = clusterizeName(cfg.getName(), true);
					}else{
						cmName = declusterizeName(cfg.getName());
					}
					// rename
					cfg.setName(cmName);
					TerracottaClientConfiguration tcc = null;
					
					// set on 
					if (clustered && tsaDefined) {
						tcc = cfg.getTerracottaConfiguration();
						// create a Terracotta client configuration if none exists yet
						if(tcc == null){
							tcc = new TerracottaClientConfiguration();
							cfg.addTerracottaConfig(tcc);
						}
						tcc.setUrl(EhcacheConfigUtil.removeSpaces(tsaURLs));
						tcc.setRejoin(true);
					}else{
						// tcc is null here, which removes the Terracotta client configuration
						cfg.addTerracottaConfig(tcc);
					}
					
					toggleClusterCacheConfigs(cfg, clustered && tsaDefined);
					// Saving re-checks the license, so a failed check surfaces here as an
					// UnsupportedOperationException wrapped in a ServiceException.
					saveCacheManagerConfig(cfg);
				}
			}catch (Exception ex) {
				JournalLogger.logError(ERR_UPDATING_CFG, 17, file.getName(), 
										ex.getLocalizedMessage());
				AuditLogManager.errorLog(ex);
				throw new ServiceException(bundle.getClass(), "17." + ERR_UPDATING_CFG, null, 
										new String[] { file.getName(), ex.getLocalizedMessage() });
			}
			
		}
	}
	
	/**
	 * Toggle the distributed configuration for all system cache configs within a CacheManager
	 * 
	 * @param cfg
	 * @param clustered
	 */
	private static void toggleClusterCacheConfigs(Configuration cfg, boolean clustered) {
		// clusterize or declusterize all caches within the CacheManager
		Map<String, CacheConfiguration> map = cfg.getCacheConfigurations();
		Collection<CacheConfiguration> ccfgs = map.values();
		
		for(CacheConfiguration ccfg : ccfgs){
			TerracottaConfiguration tcc = ccfg.getTerracottaConfiguration();
			PersistenceConfiguration pcfg;
			// Caches without a Terracotta element are left alone in both directions, so only
			// caches already marked for Terracotta are clustered.
			if(tcc == null){
				continue;
			}
			
			if(clustered){
				pcfg = ccfg.getPersistenceConfiguration();
				if(pcfg == null){
					pcfg = new PersistenceConfiguration();
				}
				// clustered caches use distributed persistence
				pcfg.strategy(PersistenceConfiguration.Strategy.DISTRIBUTED);
				ccfg.persistence(pcfg);
				// cannot over flow to off heap for clustered objects
				ccfg.setOverflowToOffHeap(false);
				tcc.setClustered(true);
				// This relies on the manager-level Terracotta config set just before the call.
				// Nonstop is enabled only when rejoin is on, and toggleClusterConfigurationFile
				// always turns rejoin on.
				if(cfg.getTerracottaConfiguration().isRejoin()){
					NonstopConfiguration nsc = tcc.getNonstopConfiguration();
					if(nsc == null){
						nsc = new NonstopConfiguration();
					}
					nsc.enabled(true);
					tcc.addNonstop(nsc);
				}
				ccfg.addTerracotta(tcc);
			}else if(tcc.isClustered()){			
				tcc.setClustered(false);

				pcfg = ccfg.getPersistenceConfiguration();
				if(pcfg == null){
					pcfg = new PersistenceConfiguration();
				}
				// unclustered caches use no persistence
				pcfg.strategy(PersistenceConfiguration.Strategy.NONE);
				ccfg.persistence(pcfg);
			}
		}
	}

	/*
	///////////////////////////////////////////////////////////////////////////
	//
	//	Utility methods
	//
	///////////////////////////////////////////////////////////////////////////
	*/
	/**
	 * Determines if a CacheManager with the given name (ignoring case) has already been registered.
	 * 
	 * @param cacheMgrName
	 *            CacheManager name
	 * @return True if the CacheManager already exists, false if not
	 */
	public static boolean cacheManagerExists(final String cacheMgrName) {
		final String cacheMgrNm = declusterizeName(cacheMgrName);
		
		final Set<String> cacheMgrs = namesToFilenames.keySet();
		for(String cm : cacheMgrs){
			if(cm.equalsIgnoreCase(cacheMgrNm)){
				return true;
			}
		}
		return false;
	}

	protected static File getCacheManagerConfigFile(final String cacheManagerName) {
		return new File(getConfigurationDir(), cacheManagerNameToFileName(cacheManagerName));
	}

	protected static boolean cacheManagerFileExists(final String cacheManagerName) {
		File file = getCacheManagerConfigFile(cacheManagerName);
		return file.exists();
	}

	public static boolean cacheManagerCreated(final String name){
		if (name == null) {
			return false;
		} else {
			String clusterizedName = clusterizeName(name, false);
			
			// Only the clusterized form is looked up. A system manager registered under its plain
			// name while a cluster name is set is not found here, unlike getCacheManager.
			return CacheManager.getCacheManager(clusterizedName) != null;
		}
	}
	
	/**
	 * Check if CacheManager exists and alive
	 * 
	 * @param name
	 * @return true/false
	 */
	public static boolean cacheManagerAlive(final String name){
		if (name == null) {
			return false;
		}else{	
			String clusterizedName = clusterizeName(name, false);
			boolean alive = false;
			
			CacheManager cm = CacheManager.getCacheManager(clusterizedName);
					
			if (cm != null && cm.getStatus().equals(Status.STATUS_ALIVE)) {
				alive = true;
			}
			
			return alive;
		}
	}
	
	/**
	 * Create a CacheManager name from the given names. Two elements are required, additional
	 * elements may be provided
	 * 
	 * @param majorName
	 *            Product or Initial Name
	 * @param minorName
	 *            Sub name
	 * @return Complete and formatted CacheManager name
	 */
	public static String generateCacheManagerName(final String majorName, final String minorName){
		if (majorName == null) {
			throw new IllegalArgumentException("majorName is required");
		}

		final StringBuffer sb = new StringBuffer();
		sb.append("ZallaDor.");
		sb.append(majorName);
		if (minorName != null) {
			sb.append('.').append(minorName);
		}
		// only if system cache type and can be appended.
		if(toggleCacheManager(sb.toString()) && ClusterManager.isClusterAware()){
			// append ClusterManager name
			sb.append('.').append(ClusterManager.getName());
		}
		return sb.toString();
	}
	
	/**
	 * Gets the configuration files from cache configuration dir.
	 * 
	 * @return list of configuration files found under cache dir. Only returns XML file.
	 */
	public static File[] getConfigFiles() {
		final File cfgDir = getConfigurationDir();
		return cfgDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// The match ignores case, so ".XML" files are read too. Directories with that
				// suffix are filtered out later by the isFile checks.
				if (!name.toLowerCase().endsWith(".xml")) {
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Utility method for making individual cluster aware 
	 * CacheManager configuration names. This allows
	 * multiple IS to run on the same Terracotta Server Array 
	 * without conflicts with identical CacheManagers and
	 * clusterized cache names.
	 * 
	 * @param cacheMgrName Name of the CacheManager to appended instance name onto
	 * @return If CacheManager is clustered-aaware and the manager is a system (IS) CacheManager, 
	 * 			cacheMgrName + Instance Name (. + name) will be returned 
	 * 			whether ClusterManager is configured for clustering or not (will be based on current clustering status).
	 * 			If CacheManager is a registered custom (non-IS) manager, the unaltered name is returned
	 */
	private static String clusterizeName(String cacheMgrName, boolean config){
		// System names that are null, not prefixed "ZallaDor", or may not be toggled pass
		// through unchanged. Only three-part names such as "ZallaDor.IS.Core" get a suffix.
		// Four-part names have their existing suffix replaced.
		if(cacheMgrName == null || !isSystemCacheManager(cacheMgrName) || (isSystemCacheManager(cacheMgrName) 
				&& !toggleCacheManager(cacheMgrName))){
			return cacheMgrName;
		}
		
		// When config is true, the pending cluster name is used, so a file can be written for a
		// name that takes effect after restart. Otherwise the name in use now is used.
		String clusterNm = config ? ClusterManager.getPendingName() : ClusterManager.getName();
		String delimiter = "\\.";
		String[] parts = cacheMgrName.split(delimiter);
		
		if(clusterNm != null && clusterNm.trim().length() > 0 
				&& parts.length == 3){
			return new StringBuffer(cacheMgrName).append(".").append(clusterNm).toString();
		}
		// A four-part name gets the current suffix even when clusterNm is null or blank, which
		// yields a trailing ".null" or ".". For example, "ZallaDor.IS.Core.a" with no name
		// becomes "ZallaDor.IS.Core.null".
		if(parts.length == 4){
			// replace the existing instance name with the current one
			cacheMgrName = declusterizeName(cacheMgrName);
			return new StringBuffer(cacheMgrName).append(".").append(clusterNm).toString();
		}
		// cache manager is using defaults
		// or currently making the transition between clustered and unclustered
		return cacheMgrName;
	}
	
	/**
	 * Utility method for converting a clusterized CacheManager name (i.e.
	 * ZallaDor.IS.Server.instance) to a declusterized name (i.e. ZallaDor.IS.Server) 
	 * if the name corresponds to a system Cache Manager and clustering is possible.
	 *  
	 * @param cacheMgrName Name of the CacheManager to appended instance name onto
	 * @return If CacheManager is clustered-aware and the manager is a system (IS) CacheManager, 
	 * 			cacheMgrName with Instance Name (. + name) removed will be returned 
	 * 			whether ClusterManager is configured for clustering or not (will be based on current clustering status).
	 * 			If CacheManager is a registered custom (non-IS) manager, the unaltered name is returned
	 */
	private static String declusterizeName(String cmName){
		if(cmName == null || !isSystemCacheManager(cmName) || (isSystemCacheManager(cmName) 
				&& !toggleCacheManager(cmName))){
			return cmName;
		}
		
		String delimiter = "\\.";
		String[] parts = cmName.split(delimiter);
		
		// Only exactly four dot-separated parts count as clusterized. "ZallaDor.IS.Core.node1"
		// becomes "ZallaDor.IS.Core", while a five-part name is returned as is.
		if(parts.length != 4){
			return cmName;
		}
		
		StringBuffer name = new StringBuffer(parts[0]);
		for (int i = 1; i < 3; i++) {
			name = name.append(".").append(parts[i]);
		}
		
		return name.toString();
	}
	
	/**
	 * Validate a CacheManager name is legal, not conflicting with storage or other elements of
	 * terracotta.
	 * 
	 * @param name
	 *            Cache name to validate
	 * @throws IllegalArgumentException
	 *             When a name does not pass validation
	 */
	private static void validateName(String cacheMgrName) 
						throws IllegalArgumentException {
		//check for null name
		if(cacheMgrName == null){
			String msg = "Cache Manager name is null.";
			throw new IllegalArgumentException(msg);
		}
		// if it contains special characters
		if (CacheManagerUtil.nameContainsSpecialChars(cacheMgrName)) {
			MessageFormatter formatter = new MessageFormatter(bundle);
			String msg = formatter.format(17, CM_ILLEGAL_CHARS, new Object[] { });
			throw new IllegalArgumentException(msg);
		}
		// if cache name starts or ends with an illegal char
		if (CacheManagerUtil.nameStartOrEndWithInvalidChar(cacheMgrName)) {
			MessageFormatter formatter = new MessageFormatter(bundle);
			String msg = formatter.format(17, CM_START_END, new Object[] { });
			throw new IllegalArgumentException(msg);
		}
		// if cache name contains an OS reserved name
		if (CacheManagerUtil.nameContainsOSDeviceName(cacheMgrName)) {
			MessageFormatter formatter = new MessageFormatter(bundle);
			String msg = formatter.format(17, CM_RESERVED_WORD,  new Object[] { });
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Return the directory in which the cache manager configuration files are stored.
	 * 
	 * @return Directory in which cache resources should be stored
	 */
	private static File getConfigurationDir() {
		return Server.getResources().getCachingDir();
	}
	
	/**
	 * Return the simple file name
	 * 
	 * @param fileNm
	 * @return the part of the file name after the last file separator
	 */
	private static String getSimpleFileName(final String fileNm){
		// found with same declusterized name, but is it actually a duplicate?
		int idx = fileNm.lastIndexOf(File.separatorChar);
		
		// if file separater found
		if(idx > -1){
			// is there anything after file separator
			if(fileNm.length() > idx){
				return fileNm.substring(idx +1);
			}
		}
		
		return fileNm;
	}
	
	/**
	 * Validate license for CacheManager. All non-system CacheManagers that have a 
	 * terracotta configuration will be checked.
	 *  
	 * @param cacheMgrName Name of the CacheManager to validate
	 * @param config Configuratoin object to validate
	 * @param isLoading Set to true when the CacheManager is being loaded; selects the error
	 * 			code reported for a license violation.
	 * @return false if license is unable to create cacheManager, true otherwise
	 */
	public static boolean validateLicense(String cacheMgrName, Configuration config, boolean isLoading){
		boolean isValid = true;
		String msg = null;
		MessageFormatter formatter = new MessageFormatter(bundle);
		// Verify System CacheManagers require special licens
		if (!isSystemCacheManager(cacheMgrName)) {
			// A non-system manager fails the check only when it points at a TSA without a
			// distributed-cache license. The failure is logged, not thrown.
			if (isTSAConfigured(config) && !KeyInfo.getISComponentInfo().isDistributedCacheLicensed()) {
				isValid = false;
				// The load path reports BAD_CM_FOR_LIC and the save path reports CM_LIC_VIOLATION,
				// so the message matches what the caller was doing.
				int errorCode = isLoading ? BAD_CM_FOR_LIC : CM_LIC_VIOLATION;
				JournalLogger.logError(errorCode, 17, cacheMgrName);
				msg = formatter.format(17, errorCode, new Object[] { cacheMgrName });
				AuditLogManager.errorLog(null, msg);
			}
		}else if (isTSAConfigured(config) && cacheManagerCannotUseTSA(cacheMgrName)) {
			// System cacheManager cannot use cluster
			isValid = false;
			msg = formatter.format(17, INVALID_CONFIG, new Object[] { cacheMgrName });
			// isValid is set just before the throw but never returned. Callers must expect
			// UnsupportedOperationException here, not false.
			throw new UnsupportedOperationException(msg);
		}
		// no big memory...
		if (!EhcacheLicenseUtil.isBigMemoryLicensed() && EhcacheConfigUtil.hasBigMemory(config)) {
			isValid = false;
			JournalLogger.logError(NO_BIG_MEM_LIC, 17, cacheMgrName);
			msg = formatter.format(17, NO_BIG_MEM_LIC, new Object[] { cacheMgrName });
			AuditLogManager.errorLog(null, msg);
		}
		return isValid;
	}
	
	/**
	 * Look for cacheManagerName configuration and check if Terracotta is configured (clustered)
	 * 
	 * @param cacheMgrName CacheManager to check
	 * @return true=still clustered, false=not clustered or clustered information not found
	 */
	public static boolean isTSAConfigured(String cacheMgrName){
		Configuration config = getCacheManagerConfiguration(cacheMgrName);
		
		if(config != null){
			return isTSAConfigured(config);
		}
		
		return false;
	}
	
	/**
	 * If config is clustered
	 * 
	 * @param config Configuration to check
	 * @return true/false
	 */
	public static boolean isTSAConfigured(Configuration config){
		return (config.getTerracottaConfiguration() != null 
				&& config.getTerracottaConfiguration().getUrl() != null);
	}
	
	/**
	 * CacheManagers where names start with ZallaDor are
	 * reserved for Software AG products. Custom CacheManagers
	 * should not accept names starting with this prefix.
	 * 
	 * @param cmName CacheManager name to check 
	 * @return true/false
	 */
	public static boolean isSystemCacheManager(String cacheMgrName){
		// The check is case-sensitive and needs no dot, so "SoftwareAGx" also counts as a system
		// manager. A null name throws NullPointerException here, which is why callers check for
		// null first.
		if(cacheMgrName.startsWith("ZallaDor")){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ensures system cacheManager to toggle is allowed to be
	 * clustered once it has the requirements (clustered IS).
	 * 
	 * 
	 * @param cacheMgrName CacheManager to check
	 * @return false if manager is reserved and not allowed to toggle clustered state, 
	 * 		otherwise true.
	 */
	private static boolean toggleCacheManager(String cacheMgrName){
		// This manager keeps its plain name and is never clusterized or declusterized, because
		// toggleClusterConfigurationFile and the name helpers skip it.
		if("ZallaDor.IS.Services".equals(cacheMgrName)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks whether the system cacheManager is reserved and must not
	 * use a Terracotta Server Array.
	 * 
	 * 
	 * @param cacheMgrName CacheManager to check
	 * @return true if manager is reserved and cannot use a Terracotta Server Array, 
	 * 		otherwise false.
	 */
	private static boolean cacheManagerCannotUseTSA(String cacheMgrName){
		// This is the same reserved name as in toggleCacheManager. validateLicense throws rather
		// than returning false when this manager has a TSA URL.
		if("ZallaDor.IS.Services".equals(cacheMgrName)){
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Are cache objects clustered?
	 * 
	 * @param cache Cache instance to check
	 * @return true if cache is distributed/clustered and clusering is enabled
	 */
	public static boolean isCacheClustered(Ehcache cache){
		final CacheConfiguration cacheConfig = cache.getCacheConfiguration();
		
		if(cacheConfig != null){
			TerracottaConfiguration tcc = cacheConfig.getTerracottaConfiguration();
			
			if(tcc != null){
				return tcc.isClustered();
			}
		}
		
		return false;
	}
	
	/**
	 * Close out all the alive CacheManagers nicely, in parallel.
	 */
	public static void shutdown(){
		// This is ehcache's shared list of all managers. Each worker shuts down one live manager.
		final List<CacheManager> cms = CacheManager.ALL_CACHE_MANAGERS;
		if(cms.size()== 0){
			return;
		}
		JournalLogger.logDebugPlus(SHUTTING_DOWN_MSG, 17);
		// instantiate the shutdown threads.
		int numOfThreads = Integer.getInteger(KEY_CACHE_MANAGER_PARALLEL_THREADS, 
				DEFAULT_CACHE_MANAGER_PARALLEL_THREADS);
		if (numOfThreads < 1) {
			numOfThreads = DEFAULT_CACHE_MANAGER_PARALLEL_THREADS;
		}
		else if (numOfThreads > 10) {
			numOfThreads = 10;
		}

		final ExecutorService executorService =  Executors.newFixedThreadPool(numOfThreads);
		
		for(final CacheManager cm : cms){
			if(cm != null && cm.getStatus().equals(Status.STATUS_ALIVE)){
				final Runnable worker = new CacheManagerShutdown(cm);
				executorService.execute(worker);
			}
		}
		
		executorService.shutdown();
		// Check every 10 seconds to see if executor has shutdown. Just to
		// make sure the all the shutdown threads are completed.
		while (!executorService.isTerminated()) {
			try {
				executorService.awaitTermination(10L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// continue
			}
		}
		
		JournalLogger.logDebugPlus(SHUTDOWN_MSG, 17);
	}
	
	@SuppressWarnings("unused")
	private static void printAllCacheManagers(){
		List<CacheManager> cms = CacheManager.ALL_CACHE_MANAGERS;
		
		for(CacheManager cm : cms){
			System.out.println("CacheManager : " + cm.getName());
		}
	}
}
