/*
 * Copies configuration files from a source server installation into a destination one, as one
 * migration step. The set of files comes from one of two places: the caller's individual picks,
 * or, when everything is chosen, the configs.cnf listing. getFiles expands that listing's keys
 * into real files through plain paths, directories, '*' package wildcards or 'regex:' patterns.
 * migrate copies each file to the same relative path under the destination. When a worker is
 * registered for the file name, its preProcess and postProcess wrap the copy, and a migration
 * event is recorded for each success or failure.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigMigrator extends MigrationBase {
	
	public static final String MIGRATE_CONFIGS_PARAM = "migrateConfigs";
	
	public static final String CONFIGS_PARAM = "configs";
	
	/**
	 * Workers are keyed by bare file name, so a file with that name gets the worker whatever
	 * directory it came from.
	 */
	private Hashtable<String, IWorker> workers = new Hashtable<String, IWorker>();
	
	public ConfigMigrator() {
		workers.put("server.cnf", new ServerConfWorker());
		workers.put("AuditConfig.xml", new AuditConfigWorker());
	}
	
	/**
	 * Returns at most one file, WmDB/config/jdbc.cnf under the package directory, or an empty list
	 * when the WmDB package or that file is absent.
	 */
	private static List<File> getPackageSpecificFiles(File isDir) {
		List<File> files = new ArrayList<File>();
		File packageDir = DirectoryProvider.getPackageDir(isDir);
		File wmDBDir = new File(packageDir, "WmDB");
		if (wmDBDir.exists()) {
			File configFile = new File(wmDBDir, "config/jdbc.cnf");
			if (configFile.exists()) {
				files.add(configFile);
			}
		}
		return files;
	}
	
	/**
	 * Collects config/listeners.cnf from each package directory whose name starts with "Wm";
	 * packages without that file contribute nothing.
	 */
	private static List<File> getListenersFile(File isDir) {
		List<File> files = new ArrayList<File>();
		List<File> packages = MigrationUtil.getFiles(DirectoryProvider.getPackageDir(isDir), new FilenameFilter() {
			public boolean accept(File parentDir, String name) {
				File newPackage = new File(parentDir, name);
				if (newPackage.isDirectory() && name.startsWith("Wm")) {
					return true;
				}
				return false;
			}
		});
		for (File wmPackage : packages) {
			File packageConfigLocation = new File(wmPackage, "config");
			files.addAll(MigrationUtil.getFiles(packageConfigLocation, new FilenameFilter() {
				public boolean accept(File parentDir, String name) {
					if ("listeners.cnf".equals(name)) {
						return true;
					}
					return false;
				}
			}));
		}
		return files;
	}
	
	/*
	 * Look through the fileNames, and find the corresponding file objects.
	 * Any entry of the form * is treated as application. So this method will
	 * discover the available application folders and add all the config files
	 * of those applications to the config file list.
	 */

	public static List<File> getFiles(IData data, File dir) {
		// Each key is resolved against dir and tried in this order: existing file, existing
		// directory, '*' wildcard, then 'regex:' pattern. A key that names something existing is
		// never treated as a pattern, a key matching none of these adds nothing, and a null data
		// yields an empty list.
		List<File> configFiles = new ArrayList<File>();
		if (data != null) {
			IDataCursor cursor = data.getCursor();
			while (cursor.next()) {
				String key = cursor.getKey();
				File f = new File(dir, key);
				if (f.exists() && f.isFile()) {
					configFiles.add(f);
				} else if (f.exists() && f.isDirectory()) {
					// A directory key contributes whatever MigrationUtil.getFiles finds inside it.
					configFiles.addAll(MigrationUtil.getFiles(f));
				} else if (key.startsWith("*")) {
					List<File> dirs = MigrationUtil.getFiles(dir, new FilenameFilter() {
						public boolean accept(File parentDir, String name) {
							if (parentDir.isDirectory()) {
								return true;
							}
							return false;
						}
					});
					
					for (File individualPackage : dirs) {
						String newFile = key.replace("*", individualPackage.getName());
						File newPackageFile = new File(dir, newFile);
						if (newPackageFile.exists() && newPackageFile.isFile()) {
							configFiles.add(newPackageFile);
						} else if (newPackageFile.exists() && newPackageFile.isDirectory()) {
							configFiles.addAll(MigrationUtil.getFiles(newPackageFile));
						}
					}
				} else if (key.startsWith("regex:")) {
					FileUtil util = new FileUtil();
					Hashtable files = util.getDirectoryContents(dir);
					if (files != null) {
						// The "regex:" text is stripped from the key and the rest is compiled as a
						// Java regular expression.
						Pattern p = Pattern.compile(key.replace("regex:", ""));
						Iterator iter = files.values().iterator();						
						while (iter.hasNext()) {
							File[] arrOfFiles = (File[]) iter.next();
							if (arrOfFiles != null) {
								for (int i = 0 ; i < arrOfFiles.length; i++) {
									String fileName = arrOfFiles[i].getAbsolutePath();
									// Separators are turned into '/' so one pattern works on both
									// path styles. matches() needs the whole absolute path to
									// match, so ".*WmVCS/config/.*cnf" accepts a path ending in
									// packages/WmVCS/config/x.cnf, while the same pattern without
									// the leading .* would not.
									fileName = fileName.replace("\\", "/");
									Matcher m = p.matcher(fileName);
									if (m.matches()) {
										configFiles.add(arrOfFiles[i]);
									}
								}
							}
						}
					}
				}
			}
		}		
		return configFiles;
	}
	
	/*
	 * Read the configs.cnf file to determine the list of config files that need to be backed up.
	 * Locate the discovered files and return the list of discovered files.
	 */
	
	public static List<File> getListOfConfigFiles(File srcIsDir, File destIsDir) {
		// The listing is read from the destination's migrate directory, while the entries it names
		// are resolved against the source installation.
		File migrateDir = DirectoryProvider.getMigrateDir(destIsDir);
		File configsListingFile = new File(migrateDir, "configs.cnf");
		List<File> configFiles = new ArrayList<File>();
		
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);		
		IData data = null;
		try {
			// On a read failure data stays null and the method returns an empty list. The error is
			// reported through the migration feedback when a provider is present, or to the server
			// log otherwise.
			data = coder.readFromFile(configsListingFile);	
		} catch (IOException ex) {
			if (MigrationApp.getUserFeedbackProvider() != null) {
				MigrationUtil.recordError("cfgMigrationErrInReadingConfigsFile", new Object[] { configsListingFile.getAbsolutePath(), ex.getLocalizedMessage() }, ex);
			} else {
				Server.logError(ex);
			}
		}
		
		File configDir = DirectoryProvider.getConfigDir(srcIsDir);
		File packageDir = DirectoryProvider.getPackageDir(srcIsDir);
		if (data != null) {
			// configsConfig keys are relative to the source config directory and packagesConfig
			// keys to the source packages directory; a missing section gives a null IData, which
			// getFiles turns into no files.
			IData configsConfig = IDataUtil.getIData(data.getCursor(), "configsConfig");
			configFiles.addAll(getFiles(configsConfig, configDir));
			
			IData packagesConfig = IDataUtil.getIData(data.getCursor(), "packagesConfig");
			configFiles.addAll(getFiles(packagesConfig, packageDir));
		}
		
		return configFiles;
	}

	public void migrate(IData inputData) throws MigrationException {
		String migratorName = migratorBean.getName();
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		// A "none" choice ends the step before any file is touched.
		String choice = IDataUtil.getString(inputData.getCursor(), MIGRATE_CONFIGS_PARAM);
		if (MigrationUtil.isNone(choice)) return;
		
		String srcDir = installationData.getSrcDir();
		String destDir = installationData.getDestDir();
		
		File srcISDir = new File(srcDir);
		File destISDir = new File(destDir);
		
		List<File> configFiles = null;
		if (MigrationUtil.isAll(choice)) {
			MigrationUtil.recordMessage("cfgMigrationAllSelected");
			configFiles = getListOfConfigFiles(srcISDir, destISDir);			
		} else if (MigrationUtil.isIndividual(choice)) {
			MigrationUtil.recordMessage("cfgMigrationIndividualSelected");
			// For individual selection, the keys of the configs IData are paths relative to the
			// source server directory and are used as given, with no existence check.
			IData packagesIData = IDataUtil.getIData(inputData.getCursor(), CONFIGS_PARAM);
			
			configFiles = new ArrayList<File>();
			
			IDataCursor cursor = packagesIData.getCursor();
			while (cursor.next()) {
				String fileName = cursor.getKey();
				configFiles.add(new File(srcISDir, fileName));
			}	
		}
		
		File destFile = null;
		if (configFiles.size() == 0) {
			MigrationUtil.recordMessage("cfgMigrationNoConfigsToMigrate");
		} else {
			for (File srcFile : configFiles) {		
				// The path relative to the source root is reused under the destination root, so
				// each file lands in the matching place.
				String relativeFileName = MigrationUtil.getRelativeFileName(srcISDir, srcFile); 	
				
				if (srcFile.getName().contains("terracotta-license.key") && DirectoryProvider.isMultiInstanceLayout(destISDir)) {
					// In a multi-instance destination the license key goes to common/conf. Here
					// config/.. is the destination root, and the remaining three .. climb three
					// levels above it.
					destFile = new File(destISDir, "config/../../../../common/conf/terracotta-license.key");
				} else {
					destFile = new File(destISDir, relativeFileName);
				}
				
				// preProcess runs before the copy and postProcess after it, and both receive the
				// destination file.
				boolean hasWorker = workers.containsKey(srcFile.getName()); 
				IWorker worker = null;
				try {
					MigrationUtil.recordMessage("\n");
					MigrationUtil.recordMessage("cfgMigrationStart", relativeFileName);			
					
					if (hasWorker) {
						worker = workers.get(srcFile.getName());
						worker.preProcess(destFile, inputData);
					}
					
					MigrationUtil.backup(srcFile, destFile);
					
					if (hasWorker) {
						worker.postProcess(destFile);
					}
					
					MigrationUtil.recordMessage("cfgMigrationSuccessful", relativeFileName); 
					
					MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cfgMigrationSuccessful", relativeFileName));
					MigrationApp.addMigrationEvent(event);
				} catch (Throwable ex) {
					// Any Throwable from a worker or the copy is reported as a failed event and an
					// error for this file only. continueOnError then decides whether to go on with
					// the next file or end the whole step.
					MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cfgMigrationErrDuringCfgMigration", new Object[] { relativeFileName, ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
					MigrationApp.addMigrationEvent(event);
					MigrationUtil.recordError("cfgMigrationErrDuringCfgMigration", new Object[] { relativeFileName, ex.getLocalizedMessage() }, ex);	
					
					boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
					if (!continueOnError) return ;
				}				
			} 		
		}
	}
	
	/**
	 * Standalone run of the regex matching used by getFiles against a fixed local packages
	 * directory, printing each matching path.
	 */
	public static void main(String[] args) throws Exception {
		
		File dir = new File("C:\\Temp\\migration\\src\\6.5\\" + "packages");
		FileUtil util = new FileUtil();
		Hashtable files = util.getDirectoryContents(dir);
		System.out.println("*** FILES is *** " + files);		
		
		String key = ".*WmVCS/config/.*cnf";
		Pattern p = Pattern.compile(key);		
		Iterator iter = files.values().iterator();
		while (iter.hasNext()) {
			File[] arrOfFiles = (File[]) iter.next();
			
			for (int i = 0 ; i < arrOfFiles.length; i++) {
				String fileName = arrOfFiles[i].getAbsolutePath();
				fileName = fileName.replace("\\", "/");
				Matcher m = p.matcher(fileName);
				if (m.matches()) {
					System.out.println("Matching File is " + fileName);
				}
			}
		}
		
	}
	
}
