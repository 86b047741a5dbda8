/*
 * Removes settings and files from the destination Integration Server that the server no longer
 * uses, and rewrites a few remaining settings into their new form. migrate takes the source and
 * destination directories from the installation data and runs the steps in a fixed order: edit
 * config/server.cnf, delete obsolete files, adjust the JDBC login timeout, the client SSL session
 * cache flag and the log rotate interval, then initialize the password and offline JDBC managers.
 * Each server.cnf step reads the file from disk again, so it sees what earlier steps saved.
 * savePropsToServerCnf backs the file up before overwriting it. Every IOException goes through
 * recordExceptionAndContinue, which decides whether the step stops.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * CleanupDataMigrator will cleanup Properties and data files that are no longer used in destination Integration Server.
 */

public class CleanupDataMigrator extends MigrationBase {

	/**
	 * The value is a list of setting names; the removals below treat it as separated by
	 * semicolons.
	 */
	private static final String SERVER_CNF_EXTENDED_KEY = "watt.server.extendedSettingsList";
	
	/**
	 * Appends the audit log files and the files whose names start with "FailedAudit" to files. The
	 * directory comes from the system property watt.server.audit.logDir and defaults to "logs". A
	 * relative value keeps only its last name part under isDir, so "logs/audit" resolves to
	 * isDir/audit.
	 */
	private void gatherAuditLogFiles(File isDir, List<File> files) {
        /**
         * The filter to allow only audit log files and failed audit files
         */
        FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The pattern needs "WM", uppercase letters, then two digit runs separated by
				// underscores, as in "WMERROR_20_3.log"; the unescaped dot matches any character.
				return name.matches("WM[A-Z]*_[0-9]*_[0-9]*.log") || name.startsWith("FailedAudit");
			}
        };		
        File temp = new File(System.getProperty("watt.server.audit.logDir", "logs"));
        File logDir = temp.isAbsolute() ? temp : new File(isDir, temp.getName());
        // listFiles returns null when the directory is missing or cannot be read, which the check
        // below treats as no files.
        File[] auditFiles = logDir.listFiles(filter);
        if (auditFiles != null) {
        	for (File auditFile : auditFiles) {
        		files.add(auditFile);
        	}
        }
	}
	/**
	 * Removes the files which are obsolete in IS.
	 */
	private boolean cleanupFiles(File isDir, String migratorName) {
		// Fixed paths relative to isDir, followed by the audit logs. Paths that do not exist stay
		// in the list and simply fail to delete later.
		List<File> files = new ArrayList<File>(30);
		files.add(new File(isDir, "config/codegen.cnf"));
		files.add(new File(isDir, "config/auditing/transient.sql.errors.xml"));
		
		boolean delete = false;
		
		// Caching configuration
		files.add(new File(isDir, "config/Caching/coherence-cache-config.xml"));
		files.add(new File(isDir, "config/Caching/log4j.properties"));
		files.add(new File(isDir, "config/Caching/tangosol-coherence.xml"));
		files.add(new File(isDir, "config/Caching/tangosol-coherence-override.xml"));
		files.add(new File(isDir, "config/Caching/webm-cache-config.xml"));
		files.add(new File(isDir, "config/Caching/ZallaDor-IS-TN.xml"));

		// WmTomcat jar files
		files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-optional.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-i18n-es.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-i18n-fr.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-i18n-ja.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/commons-dbcp-1.2.1.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/jasper-compiler.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/jasper-runtime.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/jakarta-regexp-1.3.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-common.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-factory.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-java.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-resources.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-default.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-invoker.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-ssi.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-cgi.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-common.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/tomcat-jk2.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/tomcat-http11.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/tomcat-util.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/mx4j-jmx.jar "));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/tools.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/ecj-3.7.2.jar"));
		files.add(new File(isDir, "packages/WmTomcat/code/jars/ecj-4.2.2.jar"));
		
		// Audit logs are appended after the fixed paths, so they are processed last.
		gatherAuditLogFiles(isDir, files);
				
		for(File f:files) {
			String relativeFileName = MigrationUtil.getRelativeFileName(isDir, f);
			// Only existing files are backed up. If the backup fails and
			// recordExceptionAndContinue returns false, the method stops and the remaining files
			// are left in place. If it returns true, the file is still deleted, without a backup.
			if (f.exists()) {
				try {
					MigrationUtil.backup(f);
				} catch (IOException ex) {
					delete = recordExceptionAndContinue(ex, relativeFileName);
					if (!delete) {
						return false;
					} 
				}
			}
			// delete returns false for a missing file or a failed delete. Only a successful delete
			// is reported, as a message and a migration event.
			delete = f.delete();
			if (delete) {
				MigrationUtil.recordMessage("cleanupMigratorDeletingFileSuccessMsg", relativeFileName);
				MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cleanupMigratorDeletingFileSuccessMsg", relativeFileName));
				MigrationApp.addMigrationEvent(event);
			}
		}
		// The result is false only when a failed backup stopped the loop.
		return true;
	}
	/**
	 * Clean up the properties which are obsolete in IS.
	 * 
	 * @throws MigrationException
	 */
	private boolean cleanupProperties(File srcDir, File isDir, String migratorName) throws MigrationException {

		// Maps each config path, relative to isDir, to the keys to strip from it. Only server.cnf
		// is listed at present.
		Map<String, List<String>> properties = new HashMap<String, List<String>>();

		List<String> serverCnfProperties = new ArrayList<String>();
		serverCnfProperties.add("watt.server.auditGuaranteed");
		serverCnfProperties.add("watt.server.auditRetryCount");
		serverCnfProperties.add("watt.server.auditSync");
		serverCnfProperties.add("watt.server.enablePG");
		serverCnfProperties.add("watt.server.jdbc.derbyISI");
		serverCnfProperties.add("watt.server.jdbc.extendedDerby");
		serverCnfProperties.add("watt.server.oldkey");
		serverCnfProperties.add("watt.security.caCert");
		serverCnfProperties.add("watt.security.CADir");
		serverCnfProperties.add("watt.security.privateKey");
		serverCnfProperties.add("watt.security.signedCert");
		serverCnfProperties.add("watt.server.wsdl.ACLSet");
		serverCnfProperties.add("watt.server.logRotate");
		serverCnfProperties.add("watt.useCookies");
		serverCnfProperties.add("watt.tx.syncWrites");
		serverCnfProperties.add("watt.security.fips.provider");
		serverCnfProperties.add("watt.security.certProvider");
		serverCnfProperties.add("watt.server.cluster.cacheType");
		serverCnfProperties.add("watt.server.cluster.cacheName");
		serverCnfProperties.add("watt.server.cache.isPersistent");
		serverCnfProperties.add("watt.server.optimize.broker.name");
		serverCnfProperties.add("watt.server.optimize.broker.URL");
		serverCnfProperties.add("watt.server.SoapRPC.debug");
		serverCnfProperties.add("watt.server.SoapRPC.trace");
		serverCnfProperties.add("watt.server.SoapRPC.verbose");
		serverCnfProperties.add("watt.xslt.jaxp.properties");
		serverCnfProperties.add("watt.server.shutdown.maxWait");
		serverCnfProperties.add("watt.server.hostandport");
		serverCnfProperties.add("watt.server.homeDir");
		serverCnfProperties.add("watt.ssh.jsch.kex");
		
		String[] propertiesToRemove = new String[] {
				"watt.security.pki.jnditimeout",
				"watt.security.pki.performSync",
				"watt.server.scheduler.migratedToUTC"
		};
		
		serverCnfProperties.addAll(Arrays.asList(propertiesToRemove));
		
		// The same list object is stored in the map. Later additions to serverCnfProperties are
		// therefore seen when the list is read back from the map.
		properties.put("config/server.cnf", serverCnfProperties);

		Iterator<String> keys = properties.keySet().iterator();
		while (keys.hasNext()) {
			String fileName = null;
			String relativeFileName = null;
			try {
				fileName = keys.next();
				File confFile = new File(isDir, fileName);
				relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
				MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg", relativeFileName);
				// All edits below go into this in-memory copy. Nothing reaches the file until a
				// save call.
				Properties props = readPropsFromServerCnf(confFile);
				// migrate the old broker properties into watt.server.optimize.jms.server.url
				String brokerName = props.getProperty("watt.server.optimize.broker.name"); 
				String brokerUrl = props.getProperty("watt.server.optimize.broker.URL");
				String jmsServerUrl = props.getProperty("watt.server.optimize.jms.server.url");
				if (jmsServerUrl == null && (brokerName != null && !brokerName.trim().isEmpty()) && 
						(brokerUrl != null && !brokerUrl.trim().isEmpty())) {
					// create the new JMS-based URL from the old broker name and URL
					StringBuffer jmsurl = new StringBuffer("broker://");
					jmsurl.append(brokerUrl.substring(0, brokerUrl.indexOf("/analysis") == -1 ? brokerUrl.length() : brokerUrl.indexOf("/analysis")));
					jmsurl.append('/');
					jmsurl.append(brokerName);
					props.setProperty("watt.server.optimize.jms.server.url", jmsurl.toString());
					// save new server properties before continuing
					MigrationUtil.saveWattProperties(confFile, props);
				}
				// when migrating from watt.server.cluster.cacheType=coherence
				// OR from a source version that predates Terracotta, with cluster.aware=true, change
				// watt.server.cluster.aware=true to watt.server.cluster.aware=false in the destination
				String clusterAware = props.getProperty("watt.server.cluster.aware", "false");
				String cacheType = props.getProperty("watt.server.cluster.cacheType");
				boolean deletedProps = false;
				// deletedProps is set here so the flipped value is saved even when no key is
				// removed.
				if (clusterAware.equals("true") && ("coherence".equals(cacheType) || sourceIsPreTerracotta())) {
					props.put("watt.server.cluster.aware", "false");
					deletedProps = true;
					MigrationUtil.recordWarning("cleanupMigrationReconfigureCluster", null);
					MigrationEvent event = new MigrationEvent(migratorName, "Coherence", MigrationUtil.formatMessage("cleanupMigrationReconfigureCluster"));
					MigrationApp.addMigrationEvent(event);
				}
				// The value is copied to the new key. The old key is on the removal list, so
				// together the two steps act as a rename.
				String oauthHostAndPort = props.getProperty("watt.server.hostandport");
				if (!Strings.isEmpty(oauthHostAndPort)) {
					props.setProperty("watt.server.oauth.hostandport", oauthHostAndPort);
				}
				// remove the Terracotta license path if it points to the default license file of the source
				String wattTcLicenseLocation = props.getProperty("watt.server.terracotta.license.path");
				if (!Strings.isEmpty(wattTcLicenseLocation)) {
					File confDir = DirectoryProvider.getCommonConfDir(srcDir);
					String tcLicenseFilePath = new File(confDir, "terracotta-license.key").getAbsolutePath();
					// The key is removed only if its trimmed value equals the absolute path of
					// terracotta-license.key in the source common config directory. Any other path
					// is kept.
					if (wattTcLicenseLocation.trim().equals(tcLicenseFilePath)) {
						serverCnfProperties.add("watt.server.terracotta.license.path");
					}
				}
				
				// This list is read after the license key may have been appended to it, so that
				// key is removed as well.
				List<String> deleteProps = properties.get(fileName);

				for (String property : deleteProps) {
					// Properties.remove returns the old value. Non-null means the key was present
					// and the file needs saving.
					Object value = props.remove(property);
					if (value != null) {
						deletedProps = true;
					}
				}
				/*
				 * watt.server.enablePG is no longer configurable, so it needs to be
				 * removed from the watt.server.extendedSettingsList.
				 */
				String extendedList = props.getProperty(SERVER_CNF_EXTENDED_KEY);
				if (extendedList != null) {
					if (extendedList.contains("watt.server.enablePG")) {
						// The key with its trailing semicolon is removed first, then the bare name
						// in case it is the last entry. For example, "a;watt.server.enablePG;b"
						// becomes "a;b" and "a;watt.server.enablePG" becomes "a;".
						extendedList = extendedList.replace("watt.server.enablePG;", "");
						extendedList = extendedList.replace("watt.server.enablePG", "");

						props.setProperty(SERVER_CNF_EXTENDED_KEY, extendedList);
						deletedProps = true;
					}
					// rename watt.server.hostandport to watt.server.oauth.hostandport
					if (extendedList.contains("watt.server.hostandport")) {
						// This matches the value copied to watt.server.oauth.hostandport above.
						// The plain name does not occur inside the new name, so a second run finds
						// nothing to replace.
						extendedList = extendedList.replace("watt.server.hostandport", "watt.server.oauth.hostandport");
						props.setProperty(SERVER_CNF_EXTENDED_KEY, extendedList);
						deletedProps = true;
					}
					// remove property watt.ssh.jsch.kex from watt.server.extendedSettingsList
					if (extendedList.contains("watt.ssh.jsch.kex")) {
						extendedList = extendedList.replace("watt.ssh.jsch.kex;", "");
						extendedList = extendedList.replace("watt.ssh.jsch.kex", "");
						props.setProperty(SERVER_CNF_EXTENDED_KEY, extendedList);
						deletedProps = true;
					}
				}
				
				// The file is written only when something changed; otherwise the "not required"
				// message is recorded.
				if (deletedProps) {
					savePropsToServerCnf(confFile, relativeFileName, migratorName, props);
				} else {
					MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg", relativeFileName);
				}

			} catch (IOException ex) {
				// An I/O failure ends the loop at once and returns the continue decision, so any
				// later map entries would not be processed.
				return recordExceptionAndContinue(ex, relativeFileName);
			}
		}
		return true;
	}

	/**
	 * True when the source version starts with "7.", "8.0." or "8.1.", or equals "8.2.1" ignoring
	 * case. For example, "8.1.3" gives true and "8.2.2" gives false.
	 */
	private boolean sourceIsPreTerracotta() {
		InstallationData installData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String srcVer = installData.getSrcVersion();
		return srcVer.startsWith("7.") || srcVer.startsWith("8.0.") || srcVer.startsWith("8.1.") ||
				"8.2.1".equalsIgnoreCase(srcVer);
	}
	
	/**
	 * Verify if the obsolete properties exist in any of the new config files. If such a
	 * property exists with the checked value after migration, then the merge process has
	 * incorrectly updated a property which has been cleaned up during migration process.
	 * Add/Update this method when a new property or path is added/removed/updated
	 * in any of the config files.
	 * 
	 * @param isDir 	the directory of the migrated server
	 * @throws MigrationException
	 */
	private boolean checkProperties(File isDir, String migratorName) throws MigrationException {
		
		// config file names mapped to the properties to check
		
		Map<String, Map<String,String>> properties = new HashMap<String, Map<String,String>>();
		
		// property keys mapped to their values
		Map<String, String> serverCnfProperties = new HashMap<String, String>();
		
		// An error is reported if server.cnf still holds this key with exactly the value "true".
		serverCnfProperties.put("watt.server.xml.ncname.encode.backward.compatibility", "true");
		
		properties.put("config/server.cnf", serverCnfProperties);
		
		Iterator<String> keys = properties.keySet().iterator();
		while (keys.hasNext()) {
			String fileName = null;
			String relativeFileName = null;
	    	
			try {
				fileName = keys.next();
				File confFile = new File(isDir, fileName);
				relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
				Properties props = readPropsFromServerCnf(confFile);
	
				Map<String, String> checkProps = properties.get(fileName);

			    // For each key, an error is recorded only when the stored value is non-null and
			    // equal to the listed value. Absent keys and other values pass.
			    Iterator iter = checkProps.keySet().iterator();
			    while (iter.hasNext()) {
			        String property = (String)iter.next();
			        String value = checkProps.get(property);
			        String storedValue = (String)props.get(property);
			        
			        if (storedValue != null && storedValue.equals(value)) {
			        	Object[] args = { fileName, property, storedValue };
			        	MigrationUtil.recordError("cleanupMi0gratorPropertyExistsMsg", args);
			        }
			    }
			    
			} catch(IOException ioe) {
				// report and continue processing
				MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cleanupMigrationErrDuringPropertyExists", new Object[] { relativeFileName, ioe.getLocalizedMessage() }), false, 
						ioe.getLocalizedMessage(), ioe);
				MigrationApp.addMigrationEvent(event);
				
				MigrationUtil.recordError("cleanupMigrationErrDuringPropertyExists", new Object[] { relativeFileName, ioe.getLocalizedMessage() }, ioe);
				// should the migration process stop?
				boolean continueOnError = MigrationUtil.continueOnError(ioe.getLocalizedMessage());
				if (continueOnError) {
					continue;
				} else {
					return false;
				}
			}
		}
		
		return true;
	}

	/*
	 * Removes the login timeout property if it is missing, 600, not a number, > 60 or <= 0.
	 */
	private boolean changeLoginTimeout(File isDir, String migratorName) throws MigrationException {
    	final String property = "watt.server.jdbc.loginTimeout";
		String relativeFileName = null;

		try {
			File confFile = new File(isDir, "config/server.cnf");
			relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
			MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg", relativeFileName);
			Properties props = readPropsFromServerCnf(confFile);
			boolean deletedProps = false;
			String value = props.getProperty("watt.server.jdbc.loginTimeout");
			boolean removeProperty = false;
			//Look for value of watt.server.jdbc.loginTimeout. Keep it only if its value is > 0 and <= 60;
			if (value != null && !value.equals("600")) {
				try {
					int timeout = Integer.parseInt(value);
					if (timeout <=0 || timeout > 60) {
						removeProperty = true;
					}
				} catch (NumberFormatException nfe) {
					//value of property is not an integer, remove the property
					removeProperty = true;
				}
			} else {
				// This branch is also reached when the key is missing. remove then returns null,
				// so nothing is saved.
				removeProperty = true;
			}
			if(removeProperty) {
				if (props.remove(property) != null) {
					deletedProps = true;
				}
			}
			if (deletedProps) {
				savePropsToServerCnf(confFile, relativeFileName, migratorName, props);
			} else {
				MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg", relativeFileName);
			}
			return true;
		} catch (IOException ex) {
			return recordExceptionAndContinue(ex, relativeFileName);
		}
	}

	/*
	 * Remove property watt.security.ssl.cacheClientSessions unless it is set to false.
	 */
	private boolean disableClientSSLSession(File isDir, String migratorName) throws MigrationException {
    	final String property = "watt.security.ssl.cacheClientSessions";
		String relativeFileName = null;

		try {
			File confFile = new File(isDir, "config/server.cnf");
			relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
			MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg", relativeFileName);
			Properties props = readPropsFromServerCnf(confFile);
			boolean deletedProps = false;
			String value = props.getProperty(property);
			boolean removeProperty = true;
			// Only "false", in any case, keeps the key. "true", "yes" and any other value remove
			// it. If the key is absent, nothing is saved.
			if ("false".equalsIgnoreCase(value)) {
				removeProperty = false;
			}
			if(removeProperty) {
				if (props.remove(property) != null) {
					deletedProps = true;
				}
			}
			if (deletedProps) {
				savePropsToServerCnf(confFile, relativeFileName, migratorName, props);
			} else {
				MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg", relativeFileName);
			}
			return true;
		} catch (IOException ex) {
			return recordExceptionAndContinue(ex, relativeFileName);
		}
	}

	/*
	 * Change property watt.server.logRotateInterval to watt.server.statsLogRotateInterval
	 * Delete watt.server.logRotateInterval afterwards
	 */
	private boolean changeLogRotateInterval(File isDir) throws MigrationException {
		final String OldPropName = "watt.server.logRotateInterval";
		final String NewPropName = "watt.server.statsLogRotateInterval";
		
		File confFile = new File(isDir, "config/server.cnf");
		String relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
		MigrationUtil.recordMessage("cleanupMigratorChangingFileMsg", relativeFileName);

		try {
			Properties props = readPropsFromServerCnf(confFile);
			long intervalMs = 0;
			String intervalStr = props.getProperty(OldPropName);
			// if the old property has a value we can transfer it to the new property
			if (intervalStr != null && !intervalStr.isEmpty()) {
				try {
					intervalMs = Long.parseLong(intervalStr);
				} catch (NumberFormatException nfe) {
					intervalMs = 0;
					// We cannot read it so we will remove the property
				}
			}
			// Remove the old property
			props.remove(OldPropName);
			
			// The file is saved only when a nonzero interval is carried over.
			if (intervalMs != 0) {
				// Transfer the old property value to the new one, converted from milliseconds to minutes
				long intervalMins = intervalMs / 1000 / 60;

				props.put(NewPropName, Long.toString(intervalMins));
				savePropsToServerCnf(confFile, relativeFileName, migratorBean.getName(), props);
			}
			return true;
		} catch (IOException ex) {
			return recordExceptionAndContinue(ex, relativeFileName);
		}
	}
    /**
     * method to read the server.cnf
     */
    private Properties readPropsFromServerCnf(  File confFile  ) throws IOException {
        Properties props = new Properties();
        // Properties.load on a byte stream reads the file as ISO 8859-1 with the usual escape
        // rules.
        FileInputStream inStream = new FileInputStream(confFile);
        props.load(inStream);
        inStream.close();
        return props;
    }
    
    /**
     * method to save server.cnf properties
     */
    private void savePropsToServerCnf(  File confFile,
										String relativeFileName,
										String migratorName,
										Properties props   ) throws IOException {
		// backup the confFile
		MigrationUtil.backup(confFile);

		// save the properties
		FileOutputStream svrcnfOs = new FileOutputStream(confFile); 
		SortedPropertiesWriter spw = new SortedPropertiesWriter(props);
		// The full property set is written back with this header line, replacing the whole earlier
		// content.
		spw.store(svrcnfOs, "webMethods Integration Server Configuration");
		svrcnfOs.close();
		MigrationUtil.recordMessage("cleanupMigratorCleaningFileSuccessMsg", relativeFileName);
		MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cleanupMigratorCleaningFileSuccessMsg", relativeFileName));
		MigrationApp.addMigrationEvent(event);
    }
    
    /**
     * method to record the exception and tell whether processing should continue
     */    
    private boolean recordExceptionAndContinue(Exception ex, String relativeFileName) {
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), relativeFileName, MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration", new Object[] { relativeFileName, ex.getLocalizedMessage() }), false, 
				ex.getLocalizedMessage(), ex);
		MigrationApp.addMigrationEvent(event);
		MigrationUtil.recordError("cleanupMigrationErrDuringMigration", new Object[] { relativeFileName, ex.getLocalizedMessage() }, ex);
		// should the migration process stop?
		boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
		if (continueOnError) {
			return true;
		} else {
			return false;
		}
    }

	/**
	 * The step results are not checked here, so each later step runs even if an earlier one
	 * returned false. Exceptions from the manager initialization are recorded rather than
	 * rethrown.
	 */
	public void migrate(IData inputData) throws MigrationException {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String destDir = installationData.getDestDir();
		File destISDir = new File(destDir);
		File srcDir = new File(installationData.getSrcDir());
    	// server.cnf is cleaned before the files are deleted. The later server.cnf steps read the
    	// file as this step saved it.
    	cleanupProperties(srcDir, destISDir, migratorBean.getName());
    	cleanupFiles(destISDir, migratorBean.getName());
		changeLoginTimeout(destISDir, migratorBean.getName());
		disableClientSSLSession(destISDir, migratorBean.getName());
    	changeLogRotateInterval(destISDir); // Rename server.cnf property watt.server.logRotateInterval to watt.server.statsLogRotateInterval
    	try {
    		// initialize OutboundpasswordAdministrator (we need it when running JDBCOfflineConnectionMgr)
			File destConfigDir = DirectoryProvider.getConfigDir(destISDir);
			OutboundPasswordAdministrator.initWithAbsolutePathnames(destConfigDir);

			// Initialize the JDBCOfflineConnectionMgr
    		String sResolverDir = destDir;
    		boolean bSysOutOff = false;
			// The resolver directory is the destination root, and console output is left on.
			JDBCOfflineConnectionMgr.init( sResolverDir, bSysOutOff, MigrationUtil.getBufferedReader() );
    	} catch(Exception ex) {
    		MigrationUtil.recordError("cleanupMigratorInitJDBCMsg", new Object[] { ex.getLocalizedMessage() }, ex);
    	}
    }

}
