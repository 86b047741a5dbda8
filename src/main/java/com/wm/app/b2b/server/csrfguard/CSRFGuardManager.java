package com.wm.app.b2b.server.csrfguard;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.security.csrf.CSRFGuardConfig;
import com.wm.security.csrf.CSRFGuardJS;
import com.wm.util.UUID;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * This class is used to provide CSRF Guard feature.Responsible for reading
 * CSRFGuard related headers, footers and configuration files
 *
 */
public class CSRFGuardManager {
	/**
	 * Instance of CSRFGuardManager class
	 */
	private static CSRFGuardManager instance = null;
	/**
	 * Instance of CSRFGuardJS class having all the related JavaScript contents
	 */
	private static CSRFGuardJS csrfJSInstance = null;

	private CSRFGuardConfig guardConfig;

	private File csrfConfigDir; // CSRF config dir from resources

	/**
	 * Resources of the server root dir
	 */
	public Resources resources;

	private String configFile;

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * CSRFGuardManager Constructor, Reads all the CSRF related JavaScripts and
	 * initializes the CSRFGuardJS class.
	 * 
	 * @param rootDir
	 *            Server root dir. This file is used to read the content of CSRF
	 *            related headers, footers.
	 * @throws IOException
	 */
	private CSRFGuardManager(File rootDir, boolean isOffline)
			throws IOException {
		// The shared script holder is created before the files are read, because the header,
		// footer and config setters below all write into it.
		CSRFGuardJS.initialize();
		csrfJSInstance = CSRFGuardJS.getInstance();
		resources = new Resources(rootDir, true);
		csrfConfigDir = resources.getCSRFDir();
		StringBuilder csrfDirBasePath = new StringBuilder();
    // Offline assembly skips the header and footer scripts and loads only the config file.
    if (!isOffline){
		String hederJS = csrfDirBasePath.append(csrfConfigDir).append(
				FILE_SEPARATOR).append("csrf_header.js.txt")
				.toString();
		// A missing header or footer file throws IOException and aborts construction, so the
		// instance stays null.
		byte[] headerContent = readFileContent(hederJS);
		csrfJSInstance.setJsHeaderContent(headerContent);

		// The builder is cleared before each path is built, or the next path would be appended to
		// the previous one.
		csrfDirBasePath.setLength(0);
		String footerJS = csrfDirBasePath.append(csrfConfigDir).append(
				FILE_SEPARATOR).append("csrf_footer.js.txt")
				.toString();
		byte[] footerContent = readFileContent(footerJS);
		csrfJSInstance.setJsFooterContent(footerContent);
    }
    csrfDirBasePath.setLength(0);
    configFile = csrfDirBasePath.append(csrfConfigDir).append(FILE_SEPARATOR).append("csrfguard.cnf").toString();
    // The config is loaded last because it depends on configFile being set just above.
    loadCSRFGuardConfig();
	}

	/**
	 * This method is used to initialize the CSRFGuardManager class with the
	 * server home dir.
	 * 
	 * @throws IOException
	 */
	public static synchronized void initialize() throws IOException {
		// Only the first call creates the instance. Later calls with a different root directory,
		// including initializeOffline, have no effect.
		if (instance == null)
			instance = new CSRFGuardManager(Server.getHomeDir(), false);
	}

	/**
	 * This method will return instance of CSRFGuardManager class.
	 * 
	 * @return The initialized instance. Returns null if the instance is not
	 *         initialized.
	 */
	public static CSRFGuardManager getInstance() {
		// This returns null until initialize or initializeOffline has succeeded, and again after
		// shutdown.
		return instance;
	}

  /**
   * This method is used to initialize for offline IS assembly
   * @param rootDir IS install dir
   * @throws IOException
   */
  public static synchronized void initializeOffline(File rootDir) throws IOException {
    // This is ignored if an online instance already exists, and the reverse also holds.
    if (instance == null)
      instance = new CSRFGuardManager(rootDir, true);
  }

	/**
	 * This method will load CSRF guard config. If the CSRF guard config file
	 * is not available, the default config is used.
	 * 
	 * @throws IOException
	 */
	private void loadCSRFGuardConfig() throws IOException {
		CSRFGuardConfig guardConfig = new CSRFGuardConfig();
		File configFile = new File(this.configFile);
		IDataXMLCoder coder = new IDataXMLCoder();
		IData oIData = null;
		// A missing or zero-length file leaves the default config in place. A file that exists but
		// is malformed propagates the coder's IOException.
		if (checkFileExistence(configFile)) {
			oIData = coder.readFromFile(configFile);
			guardConfig.setIData(oIData);
		}
		this.guardConfig = guardConfig;
		csrfJSInstance.setCSRFGuardConfig(guardConfig);
	}

	/**
	 * Returns the content of file as array of bytes.
	 * 
	 * @param fileName
	 *            file which has content as string.
	 * @return content of the file as array of bytes.
	 * @throws IOException
	 */
	private byte[] readFileContent(String fileName) throws IOException {
		byte[] b = null;
		// The whole file is read into memory at once.
		b = FileUtils.readFileToByteArray(new File(fileName));
		return b;
	}

	/**
	 * This function is used to generate random token to be used in CSRF Guard
	 * based services.
	 * 
	 * @return a uuid string as the token.
	 */
	public String generateCSRFToken() {
		return UUID.generate();
	}

	/**
	 * This function is used to retrieve the token value which is inserted into
	 * the session when the token is generated
	 * 
	 * @return value of token session variable
	 */
	public String getTokenValue() {
		Session session = Service.getSession();
		// This is null when no token has been stored in the current session. The cast requires the
		// stored value to be a String.
		return (String) session.get("secureCSRFToken");
	}

	/**
	 * This method used to check whether the token of the incoming request
	 * has to be checked.
	 * 
	 * @param resource
	 *            Request resource
	 * @return true, if the token has to be checked
	 */
	public boolean needToCheckToken(String resource) {
		return csrfJSInstance.needToCheckToken(resource);
	}

	/**
	 * This method is to check whether the incoming request is from a protected
	 * list of non browser applications
	 * 
	 * @param userAgent
	 *            user-agent header value
	 * @return true, if the given user-agent is in protected appication list
	 */
	public boolean isAgentAllowed(String userAgent) {
		return csrfJSInstance.isAgentAllowed(userAgent);
	}

	/**
	 * This method is used to decide whether csrf token have to be inserted in
	 * response or not
	 * 
	 * @param resource
	 *            Request resource
	 * @return true, if the token has to be inserted
	 */
	public boolean needToInsertToken(String resource) {
		return csrfJSInstance.needToInsertToken(resource);
	}

	/**
	 * This method is used to check CSRF Guard is enabled or not.
	 * 
	 * @return true, if the CSRF Guard is enabled
	 */
	public boolean isCSRFGuardEnabled() {
		return csrfJSInstance.isCSRFGuardEnabled();
	}

	/**
	 * This function will return csrf guard action type
	 */
	public String getActionToPerform() {
		return guardConfig.getActionToPerform();
	}

	/**
	 * Fetch the CSRFGuard config details used to display the current settings
	 * in CSRF Guard configuration screen
	 * 
	 * @return IData object with CSRFGuard config details
	 */
	public IData getCSRFGuardConfig() {
		return guardConfig.getIData();
	}

	/**
	 * Save the settings received from UI to a file.
	 * 
	 * @param pipeline
	 *            IData object received from UI.
	 * @throws Throwable
	 */
	public void saveCSRFGuardSettings(IData pipeline) throws Throwable {
		try {
			// The new settings are applied in memory before the save. If the save fails, memory
			// keeps the new settings while the file keeps the old ones.
			guardConfig.setIData(pipeline);
			saveSettings();
			// The cache is cleared only after a successful save, so pages are rebuilt with the new
			// settings.
			csrfJSInstance.clearDSPCache();

			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog("CSRFGUARD",
						"302",
						"SUCCESS",
						new Object[] { guardConfig.toString() });

		} catch (Throwable th) {
			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog("CSRFGUARD",
						"303",
						"FAILURE",
						new Object[] { th.getLocalizedMessage() });
			// The failure is audited first and then rethrown unchanged to the caller.
			throw th;
		}
	}

	/**
	 * To save settings to the CSRF guard config file.
	 * 
	 * @throws IOException
	 */
	private void saveSettings() throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		File configFile = new File(this.configFile);
		// if the file does not exist, create one.
		if (false == checkFileExistence(configFile))
			configFile.createNewFile();
		coder.writeToFile(configFile, guardConfig.getIData());
	}

	/**
	 * Method used to release the instances on shutdown.
	 */
	public static void shutdown() {
		// This does not stop later calls on a previously obtained instance, which would fail on
		// the nulled script holder.
		csrfJSInstance = null;
		instance = null;
	}

	/**
	 * This method reads all the landing pages in prop file
	 * 
	 * @param pkgNm
	 */
	public static void processPackage(String pkgNm) {
		// Packages processed before initialization are skipped and are not revisited later.
		if (null == instance)
			return;
		File config;
		boolean configExists = true;
		// A null package name throws NullPointerException here.
		pkgNm = pkgNm.trim();
		com.wm.app.b2b.server.Package pkg; // package for listener
		Set<String> set = new HashSet<String>();
		pkg = PackageManager.getPackage(pkgNm);
		// An unknown package name makes getPackage's result null, which would throw here.
		if (!pkg.getState().isEnabled()) {
			return;
		}
		// Packages whose names start with "Wm" also get their package root registered as a landing
		// page.
		if (pkgNm.startsWith("Wm")) {
			set.add(pkgNm + "/");
		}

		config = getListenerConfigFile(pkg.getName());
		if (!config.exists())
			configExists = false;

		if (configExists) {
			try {
				String ladingPages = FileUtils.readFileToString(config);
				if (ladingPages != null && ladingPages.length() != 0) {
					// Spliting using any end of line char
					String[] ladingPagesList = ladingPages.split("\\r?\\n");
					for (String page : ladingPagesList) {
						set.add(pkgNm + "/" + page.trim());
					}
				}
			} catch (IOException exe) {
				// ignored
			}
		}
		// The set passed in here is built per package. Whether it replaces or adds to the pages of
		// other packages is up to the script holder.
		csrfJSInstance.setDefaultLandingPages(set);
	}

	/**
	 * To check whether the config file is availabe or not for CSRF.
	 * 
	 * @return true - if Integration Server is configured for CSRF Guard.
	 */
	public boolean isConfigFileAvailable() {
		File configFile = new File(this.configFile);
		return checkFileExistence(configFile);
	}

	/**
	 * To reset CSRFGuard configuration to default.
	 */
	public void resetCSRFConfig() throws IOException {
		csrfJSInstance.resetCSRFConfig();
		saveSettings();
	}

	/**
	 * This function will check the file existence.
	 * 
	 * @param configFile
	 *            File object for which the existence need to be checked.
	 * @return true if the file is available and not empty, else false.
	 */
	private boolean checkFileExistence(File configFile) {
		// A file counts as present only if it exists and is not empty.
		return (configFile.exists() && configFile.length() != 0) ? true : false;
	}

  /**
   * This function will returns whether the CSRF Guard is configured and enabled.
   * @return true if the CSRF Guard is configured and enabled, else returns false.
   */
  public boolean isCSRFGuardConfigured() {
    return csrfJSInstance.isCSRFGuardConfigured();
  }

	/**
	 * This function will returns the file instance for the CSRFLandingPages.cnf
	 * 
	 * @param pkg
	 *            Package name
	 * @return instance of the configuration file under the package config dir
	 */
	private static File getListenerConfigFile(String pkg) {
		File configDir = Server.getResources().getPackageConfigDir(pkg);
		// Each package keeps its landing page list in CSRFLandingPages.cnf under its own config
		// directory.
		return new File(configDir, "CSRFLandingPages.cnf");
	}

}
