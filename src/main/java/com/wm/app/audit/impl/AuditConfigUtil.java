/*
 * Makes sure the auditing and queuing configuration directories and files exist, and forwards
 * logger configuration work to a pluggable configurator held in a static field.
 * ensureConfigFilesExist checks the auditing directory first, then the main config and defaults
 * files, then the transient SQL error list, then the queuing directory and its file, creating only
 * what is absent. The main config files and every logger operation go through the configurator, so
 * setAuditConfigurator must run before any of those calls; until then the field is null and each
 * delegating method fails on it.
 */
package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.config.IWmQueueProvider;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Helper class for various auditing config tasks.
 */
public class AuditConfigUtil {

	/** Auditing configuration file name. */
	public static final String AUDIT_CFG_FILE = "AuditConfig.xml";
	public static final String AUDIT_CFG_DEFAULTS_FILE = "auditing.cnf";
	public static final String AUDIT_SQL_FILE = "transient.sql.errors.xml";
	
	/** Lightweight queuing configuration file name. */
	public static final String LWQ_CFG_FILE = "AuditingLwqConfig.xml";
	
	/**
	 * Shared by every static method here; replaced as a whole by setAuditConfigurator and
	 * dereferenced without a null check.
	 */
	private static IAuditConfigurator configurator;

	/**
	 * Ensures the auditing and lightweight queuing configuration directories and files exist.
	 * 
	 * @throws IOException
	 */
	public static void ensureConfigFilesExist() throws IOException, AuditException {
		File cfgDir = Server.getResources().getAuditingDir();
		// An existing directory is not an error; mkdir creates only the last path element, so a
		// missing parent directory also ends in this exception.
		if (!cfgDir.exists() && !cfgDir.mkdir()) {
			throw new AuditException("BAA.0000.0048", new String[]{cfgDir.getName()}, "Could not create auditing configuration directory");
		}
		
		File cfgFile = new File(cfgDir, AuditConfigUtil.AUDIT_CFG_FILE);
		File cfgDefaultsFile = new File(cfgDir, AuditConfigUtil.AUDIT_CFG_DEFAULTS_FILE);
		// Both File objects go to the configurator even when only one of the two files is missing.
		if (!cfgFile.exists() || !cfgDefaultsFile.exists()) {
			createAuditConfigFile(cfgFile, cfgDefaultsFile);
		}
		
		File sqlFile = new File(cfgDir, AuditConfigUtil.AUDIT_SQL_FILE);
		// Written only when absent, so a list that already exists is left as it is across
		// restarts.
		if (!sqlFile.exists()) {
			createTransientErrorFile(sqlFile);
		}
		// Handled after the auditing files, so a failure here leaves any files already created
		// above in place.
		File lwqDir = Server.getResources().getLwqConfigDir();
		if (!lwqDir.exists() && !lwqDir.mkdir()) {
			throw new AuditException("BAA.0000.0048", new String[]{lwqDir.getName()}, "Could not create queuing configuration directory");
		}

		File lwqFile = new File(lwqDir, AuditConfigUtil.LWQ_CFG_FILE);
		if (!lwqFile.exists()) {
			createAuditLwqFile(lwqFile);
		}
	}

	protected static boolean loggerExists(String loggerName) {
		return configurator.loggerExists(loggerName);
	}

	/**
	 * The registrar calls this only after loggerExists returns false for the same name.
	 */
	protected static void addLogger(AuditLoggerDefaultConfig defaultCfg) throws AuditException {
		configurator.addLogger(defaultCfg);
	}

	final static void createAuditConfigFile(File file, File cfgDefaultsFile) throws IOException {
		configurator.createAuditConfigFile(file, cfgDefaultsFile);
	}
	
	final static void createTransientErrorFile(File file) throws IOException {
		// From ensureConfigFilesExist the file never exists yet, so the warning is logged each
		// time the file is created there.
		if (!file.exists()) {
			JournalLogger.logWarning(25, 95, file.getName());
			file.createNewFile();
		}
		
		// FileWriter truncates the file, so the whole content below replaces whatever was there.
		FileWriter fw = new FileWriter(file);
		PrintWriter pw = new PrintWriter(fw);
		// The codes are written in this fixed order, each as its own error element under the list
		// root.
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println();
		pw.println("<sql-error-list>");
		pw.println("\t<error>HY000</error>");
		pw.println("\t<error>JZ0C0</error>");
		pw.println("\t<error>08S01</error>");
		pw.println("\t<error>-99999</error>");
		pw.println("\t<error>-79716</error>");
		pw.println("\t<error>-30081</error>");
		pw.println("\t<error>-601</error>");
		pw.println("\t<error>28</error>");
		pw.println("\t<error>1012</error>");
		pw.println("\t<error>1033</error>");
		pw.println("\t<error>1089</error>");
		pw.println("\t<error>1092</error>");
		pw.println("\t<error>3114</error>");
		pw.println("\t<error>12571</error>");
		pw.println("\t<error>17001</error>");
		pw.println("\t<error>17002</error>");
		pw.println("\t<error>17410</error>");
		pw.println("\t<error>17416</error>");
		pw.println("\t<error>40003</error>");
		pw.println("\t<error>0800</error>");
		pw.println("\t<error>08000</error>");
		pw.println("\t<error>08006</error>");
		pw.println("</sql-error-list>");
		// Closing flushes the PrintWriter and closes the FileWriter beneath it; without this the
		// buffered text may never reach the file.
		pw.close();
	}

	/**
	 * Writes the default lightweight queuing configuration to the given file.
	 * 
	 * @throws IOException
	 */
	final static void createAuditLwqFile(File file) throws IOException {
		if (!file.exists()) {
			file.createNewFile();
		}

		FileWriter fw = new FileWriter(file);
		PrintWriter pw = new PrintWriter(fw);
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println();
		pw.println("<StorageConfig>");
		pw.println("\t<database>");
		// The pool URL carries create=true, which has the embedded driver create the database on
		// first connection if it is not there.
		pw.println("\t\t<driver-class>org.apache.derby.jdbc.EmbeddedDriver</driver-class>");
		pw.println("\t\t<pool>jdbc:derby:AUDITINGSC;create=true</pool>");
		pw.println("\t\t<storeid>AuditStore</storeid>");
		pw.println("\t\t<queue-table>AUDIT_QUEUES</queue-table>");
		pw.println("\t</database>");
		pw.println("\t<Monitor>");
		// Every monitor counter in the default file is written as off.
		pw.println("\t\t<NumberOfMessagesSinceStartup>off</NumberOfMessagesSinceStartup>");
		pw.println("\t\t<NumberOfRedeliveryMessagesSinceStartup>off</NumberOfRedeliveryMessagesSinceStartup>");
		pw.println("\t\t<AverageDeliveryCount>off</AverageDeliveryCount>");
		pw.println("\t\t<MessageAverageLifeSpan>off</MessageAverageLifeSpan>");
		pw.println("\t\t<LastEnqueueTimestamp>off</LastEnqueueTimestamp>");
		pw.println("\t\t<LastDequeueTimestamp>off</LastDequeueTimestamp>");
		pw.println("\t</Monitor>");
		pw.println("</StorageConfig>");
		pw.close();
	}

	public static IAuditConfigurator getAuditConfigurator() {
		return configurator;
	}
	
	/**
	 * No null check; the new value is seen by every later static call in this class.
	 */
	public static void setAuditConfigurator(IAuditConfigurator cfg) {
		configurator = cfg;
	}

	public static IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase,
			boolean isGuaranteed, int queueSize, int retries, long waitTime, 
			String level, boolean isAsynchronous, boolean isEnabled, String defaultDBName,
			String defaultDBUri, String defaultFSName, String defaultFSUri) {
		return configurator.createAuditLoggerConfig(loggerName, queueName, isDatabase, isGuaranteed, queueSize, retries, waitTime, 
				level, isAsynchronous, isEnabled, defaultDBName, defaultDBUri, defaultFSName, defaultFSUri);
	}

	/**
	 * Only UM maps to "um"; every other value, null included, maps to "lwq".
	 */
	public static String getQueueProviderType(IWmQueueProvider.QueueProviderType queueProviderType) {
		if (IWmQueueProvider.QueueProviderType.UM == queueProviderType) {
			return "um";
		} else {
			return "lwq";
		}
	}
}
