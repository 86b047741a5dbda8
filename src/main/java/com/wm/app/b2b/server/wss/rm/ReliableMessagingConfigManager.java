package com.wm.app.b2b.server.wss.rm;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Class to persist and cache Sandesha related settings <br>
 * 
 */
public class ReliableMessagingConfigManager {

	/**
	 * Instance of ReliableMessagingConfigManager
	 */
	private static ReliableMessagingConfigManager instance = null;
	
	/**
	 * The file separator character used by the operating system.
	 */
	private static final String FILE_SEPARATOR =
	        System.getProperty("file.separator");

	/**
	 * ReliableMessaging configuration file
	 */
	private String configFile = null;
	
	/**
	 * ReliableMessaging configuration object
	 */
	private ReliableMessagingConfiguration rmConfig = new ReliableMessagingConfiguration();
	
	/**
	 * The directory name containing the file for Reliabley Messaging configuration content, relative to the installation directory.
	 */
    public static final String CONFIG_DIR = "config";
	
	
	/**
	 * The file name to contain the Reliabley Messaging configuration data repository.
	 */
    public static final String CONFIG_FILENAME = "reliableMessaging.cnf";
    
	/**
	 * Constructor
	 *
	 * @param rootDir The rootDirectory where instance config is located
	 * @throws IOException
	 * @throws ValidationException
	 */
    private ReliableMessagingConfigManager(File rootDir) throws IOException, ValidationException {
    	super();

    	// Builds the path <rootDir>/config/reliableMessaging.cnf using the platform separator, so
    	// the file lives under the given root whether it is the server home or an offline
    	// directory.
    	StringBuilder sb = new StringBuilder();
    	
    	this.configFile = sb.append(rootDir)
    			.append(FILE_SEPARATOR)
    			.append(CONFIG_DIR)
    			.append(FILE_SEPARATOR)
    			.append(CONFIG_FILENAME)
    			.toString();
 
    	// Loading happens in the constructor, so a missing or unreadable file fails initialization
    	// and leaves the singleton unset.
    	loadCnfFile();
    }
    
    /**
     * 
     * Initialize ReliableMessagingConfigManager only once
     * 
     * @throws IOException
     * @throws ValidationException
     */
	public synchronized static void initialize() throws IOException,
			ValidationException {
		// First caller wins: once an instance exists, later calls to initialize or
		// initializeOffline keep the existing root directory and do not reload the file.
		if (null == instance) {
			instance = new ReliableMessagingConfigManager(Server.getHomeDir());
		}
	}
	
    /**
     * 
     * Initialize ReliableMessagingConfigManager only once with the given root directory for offline usage
     * 
     * @throws IOException
     * @throws ValidationException
     */
	public synchronized static void initializeOffline(File rootDir) throws IOException,
			ValidationException {
		if (null == instance) {
			instance = new ReliableMessagingConfigManager(rootDir);
		}
	}

    /**
     * 
     * Get instance of ReliableMessagingConfigManager
     * 
     * @return ReliableMessagingConfigManager instance associated with this VM
     */
	public synchronized static ReliableMessagingConfigManager getInstance() {
	    // Returns null until initialize or initializeOffline has completed successfully.
	    return instance;
	}
	
	/**
	 *  Loads the Sandesha configuration file to memory
	 *  
	 * @throws IOException
	 * @throws ValidationException
	 */
	private void loadCnfFile() throws IOException, ValidationException {

		// An empty or absent file is treated alike: an empty file is created and the in-memory
		// defaults from the field initializer stay in use.
		File configFile = new File(this.configFile);
		// Check if config file exists
		if(configFile.length() == 0 || !configFile.exists()) {
			// Create the config file for Sandesha
			configFile.createNewFile();
		} 
		// Read the file
		else {
			IDataXMLCoder treecoder = new IDataXMLCoder();
				IData data = treecoder.readFromFile(configFile);
			// A file that decodes to nothing also leaves the defaults in place rather than
			// clearing them.
			if(data != null) {
				// Set the Sandesha configuration in memory
				this.rmConfig.setIData(data);	   
			} 
		} 
	}
	 
 	/**
	 * Sets the configuration using an IData to specify the properties
	 * 
	 * @param data
	 * @throws IOException
	 * @throws ValidationException
	 */
	public void setReliableMessagingConfiguration(IData data) throws IOException, ValidationException {
		// The new settings are built in a separate object and only then swapped in, so a
		// ValidationException from setIData leaves the current configuration untouched.
		ReliableMessagingConfiguration localRMConfig = new ReliableMessagingConfiguration();
		localRMConfig.setIData(data);
		// Order matters: the field must hold the new settings before saveSettings writes it and
		// before listeners are notified to re-read it.
		this.rmConfig = localRMConfig;
		// Persist the Sandesha config in file
		saveSettings();
		// Notify that Sandesha configuration has been updated
		ISReliableMessagingHelper.updateReliableMessagingConfiguration();
	}

	/**
	 * Returns the reliable messaging configuration as an IData
	 * 
	 * @return the reliable messaging configuration
	 */
	public IData getReliableMessagingConfigurationAsIData() {
		return this.rmConfig.getIData();
	}

	/**
	 * Returns the reliable messaging configuration
	 * 
	 * @return the reliable messaging configuration
	 */
	public ReliableMessagingConfiguration getReliableMessagingConfiguration() {
		return this.rmConfig;
	}

	private void saveSettings() throws IOException {
		IDataXMLCoder treecoder = new IDataXMLCoder();
		File configFile = new File(this.configFile);
		// Overwrites the whole file with the current configuration; there is no merge with the
		// file's earlier content.
		treecoder.writeToFile(configFile, this.rmConfig.getIData());
	}

	/**
	 * Gets whether the Sandesha configuration being used
	 * is the default configuration.
	 * 
	 * @return true if the Sandesha configuration equals the default
	 *         configuration; false otherwise
	 */
	public boolean isDefaultConfiguration(){
		return this.rmConfig.isDefault();
	}

	/**
	 * Resets the Sandesha configuration to the default properties.
	 * <p>
	 * Note that this will have the effect of replacing any custom
	 * configuration and restoring to the default settings.
	 * 
	 * @throws IOException
	 */
	public void resetToDefaultConfiguration() throws IOException {
		// Already at defaults means nothing to write and no update notification is sent.
		if(this.rmConfig.isDefault()) {
			return;
		}

		// Unlike setReliableMessagingConfiguration, this mutates the shared object in place, so
		// holders of getReliableMessagingConfiguration see the reset immediately.
		this.rmConfig.resetToDefault();
		saveSettings();

		// Notify that Sandesha configuration has been updated
		ISReliableMessagingHelper.updateReliableMessagingConfiguration();
	}

}
