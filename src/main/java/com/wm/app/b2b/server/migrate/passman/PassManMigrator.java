package com.wm.app.b2b.server.migrate.passman;

import com.zallador.util.IDataMap;
import com.webmethods.sc.security.passman.PasswordManagerFactory;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.impl.PassMan;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Migrates password manager state from a source server install to the destination. Fields are set
 * by initPassManMigrator, which migrate calls before any other step, so the helpers rely on that
 * order.
 */
public class PassManMigrator extends MigrationBase {
	private File srcConfigDir;
	private File destConfigDir;
	private boolean isOverInstall;
	private String srcVersion;

	public void initPassManMigrator() {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String srcDir = installationData.getSrcDir();
		this.srcVersion = installationData.getSrcVersion();
		String destDir = installationData.getDestDir();
		isOverInstall = installationData.isOverInstall();

		srcConfigDir = getConfigDir(srcDir);
		destConfigDir = getConfigDir(destDir);

		MigrationUtil.recordDebugMessage("passmanMigratorSrcConfigDir", srcConfigDir.getAbsolutePath());
		MigrationUtil.recordDebugMessage("passmanMigratorDestConfigDir", destConfigDir.getAbsolutePath());
	}

	private File getConfigPassmanFile(File configDir) {
		String fileName = configDir.getAbsolutePath() + File.separatorChar + "configPassman.cnf";
		return new File(fileName);
	}

	private File getConfigDir(String svrDir) {

		return DirectoryProvider.getConfigDir(new File(svrDir));
	}

	/**
	 * Only sources starting "7.1.", "8.0." or "8.1.", or exactly "8.2.1" or "8.2.2", take the full
	 * migration path. Any other version only copies config files. A null srcVersion throws here.
	 */
	private boolean isMigrationRequired() {
		boolean retval = false;
		// config pass man migration from 7.1, 8.0, 8.1, 8.2.1 and 8.2.2
		if (srcVersion.startsWith("7.1.") || srcVersion.startsWith("8.0.") || srcVersion.startsWith("8.1.") || "8.2.1".equalsIgnoreCase(this.srcVersion) || "8.2.2".equalsIgnoreCase(this.srcVersion)){
			retval = true;
		}
		return retval;
	}

	/**
	 * Same version set as isMigrationRequired minus 7.1; a 7.1.x source skips the keystore
	 * password merge.
	 */
	private boolean isKeyStoreMergeRequired() {
		boolean retval = false;
		// No key store merge required for 7.1
		// key store merge required for 8.0, 8.1, 8.2.1 and 8.2.2
		if (srcVersion.startsWith("8.0.") || srcVersion.startsWith("8.1.") || "8.2.1".equalsIgnoreCase(this.srcVersion) || "8.2.2".equalsIgnoreCase(this.srcVersion)) {
			retval = true;
		}
		return retval;
	}
		public void migrate(IData inputData) {
		MigrationEvent event;
		String migratorName = migratorBean.getName();
		try {
			// Find out if this app is selected
			String choice = IDataUtil.getString(inputData.getCursor(), "isSelected");
			boolean isSelected = false;
			try{
				// parseBoolean returns false for null or any text other than "true" (case
				// ignored), so a missing flag skips this migrator.
				isSelected = Boolean.parseBoolean(choice);
			} catch (Exception e) {
				isSelected = false;
			}
			if (!isSelected) {
				return;
			}

			event = new MigrationEvent(migratorName, "configPassman.cnf", "passmanMigratorStartEvent");
			MigrationApp.addMigrationEvent(event);

			MigrationUtil.recordDebugMessage("passmanMigratorStart");
			initPassManMigrator();
			MigrationUtil.recordDebugMessage("passmanMigratorInitialized");
			if (isMigrationRequired()) { // Check for migration required or not
				migrateToSCPassman();
			}
			else {
				copyPassmanConfigs();
			}
			MigrationUtil.recordDebugMessage("passmanMigratorEnd");

			event = new MigrationEvent(migratorName, "configPassman.cnf", "passmanMigratorEndEvent");
			MigrationApp.addMigrationEvent(event);
		} catch (Throwable th) {
			// If here, log the error and decide whether or not to continue
			event = new MigrationEvent(migratorName,
					"configPassman.cnf",
					MigrationUtil.formatMessage("passmanMigratorErrorInMigration"),
					false,
					th.getLocalizedMessage(),
					th);
			MigrationApp.addMigrationEvent(event);

			MigrationUtil.recordError("passmanMigratorErrorInMigration", null, th);

			// Decide whether or not to continue
			boolean continueOnError = MigrationUtil.continueOnError(th.getLocalizedMessage());
			if (!continueOnError)
				return;
		}
	}

	private void copyPassmanConfigs() throws IOException, PasswordManagerException {
		// On overinstall the source and destination share files, so nothing is copied.
		if (!isOverInstall) {
			PassManConfig configData = new OPMConfig(srcConfigDir).asPassManConfig();
			Map datastoreMap = configData.getDataStoreParams();
			String opwStore = (String) datastoreMap.get("fileName");
			Map mpwMap = configData.getMasterPasswordParams();
			String mpwFile = (String) mpwMap.get("fileName");
			// File names come from the source config and are resolved against both roots. A name
			// starting with "config" lands under each server directory; any other name gives the
			// same path for source and destination.
			File srcempw = SourcePassManDriver.getAbsoluteFile(this.srcConfigDir, mpwFile);
			File srctxnDataStore = SourcePassManDriver.getAbsoluteFile(this.srcConfigDir, opwStore);
			File srcpassmancnf = new File(this.srcConfigDir.getAbsolutePath() + File.separatorChar + "passman.cnf");

			File destempw = SourcePassManDriver.getAbsoluteFile(this.destConfigDir, mpwFile);
			File desttxnDataStore = SourcePassManDriver.getAbsoluteFile(this.destConfigDir, opwStore);
			File destpassmancnf = new File(this.destConfigDir.getAbsolutePath() + File.separatorChar + "passman.cnf");

			// to migrate configPassman.cnf, passman.cnf, the master password file and the data store
			migrateConfigPassMan();
			MigrationUtil.backup(srcpassmancnf, destpassmancnf);
			MigrationUtil.backup(srcempw, destempw);
			MigrationUtil.backup(srctxnDataStore, desttxnDataStore);
		}
	}

	private void migrateToSCPassman() throws Exception {

		boolean isDestinationPassmanInitialized = false;
		// True only when both the master password file and the data store exist in the source.
		// This call also fills the driver's static file fields that cleanPassManConfigFile reads
		// later.
		if (SourcePassManDriver.isPassManMigrationRequired(srcConfigDir)) {
			// Source migration: Check for source passman initialization
			if (!SourcePassManDriver.init(srcConfigDir)) {
				// A false from init (missing store, or a source already in the new format) skips
				// the rest, including the keystore merge.
				return;
			}
			MigrationUtil.recordDebugMessage("passmanMigratorSourceDriverInitialized");

			// Source migration: retrieve and keep values for master password
			WmSecureString srcmpw = SourcePassManDriver.getMasterPassword();
			MigrationUtil.recordDebugMessage("passmanMigratorMasterPassRetrieved");
			Map<String, PasswordWrapper> srcOBPwdMap = getSrcOutboundPasswords();
			MigrationUtil.recordDebugMessage("passmanMigratorOutboundPassRetrieved");
			int mExpirationInterval = SourcePassManDriver.getMasterExpirationInterval();

			// Source migration cleanup: cleans up and migrate old passman.cnf
			if (isOverInstall) {
				cleanPassManConfigFile();
				MigrationUtil.recordDebugMessage("passmanMigratorOverinstallCleanup");
			}
			else {
				// Old destination passman files are removed first so the destination driver
				// initializes from the copied configPassman.cnf.
				cleanDestPassManConfigFile();
				migrateConfigPassMan();
				MigrationUtil.recordDebugMessage("passmanMigratorConfigPassmanMigrated");
			}
			// initialize destination passman
			DestinationPassManDriver.init(this.destConfigDir);
			MigrationUtil.recordDebugMessage("passmanMigratorDestDriverInitialized");
			isDestinationPassmanInitialized = true;

			// Destination migration: to migrate old master password and master password data to new passman
			if (srcmpw != null) {
				DestinationPassManDriver.updateMasterPassword(srcmpw, isOverInstall);
			}

			// Destination migration: to migrate old master expiration interval data to new passman
			DestinationPassManDriver.setMasterExpirationInterval(mExpirationInterval);
			MigrationUtil.recordDebugMessage("passmanMigratorMasterPassMigrated");

			// Destination migration: to migrate old outbound password data to new passman
			saveDestOutboundPasswords(srcOBPwdMap);
			MigrationUtil.recordDebugMessage("passmanMigratorOutboundPassMigrated");

		} else if (isOverInstall) {
			cleanPassManConfigFile();
			MigrationUtil.recordDebugMessage("passmanMigratorOverinstallCleanup");
		}

		else {
			migrateConfigPassMan();
			MigrationUtil.recordDebugMessage("passmanMigratorConfigPassmanMigrated");
		}

		if (isKeyStoreMergeRequired()) {
			// keystore merge : get passwords from keystore
			if(!isDestinationPassmanInitialized){
				// The destination driver may not have been initialized above, for example when the
				// source had no old-format store.
				DestinationPassManDriver.init(this.destConfigDir);
				MigrationUtil.recordDebugMessage("passmanMigratorDestDriverInitialized");
			}
			Map<String, PasswordWrapper> ksPwdMap = retrieveKeystorePasswords();
			// keystore merge : save keystore passwords to the destination passman
			saveDestKeyStorePasswords(ksPwdMap);
			// keystore merge : Cleanup older keystore passman folder on overinstall- deleting "passman" folder under server/config/security
			if (isOverInstall) {
				this.cleanOldKeystorePasswordStore();
			}
		}
	}

	private void cleanPassManConfigFile() throws IOException, MigrationException {

		// Relies on SourcePassManDriver having resolved the file names earlier; a null empw or
		// txnDataStore would throw in deleteFile.
		File passmancnf = new File(this.srcConfigDir.getAbsolutePath() + File.separatorChar + "passman.cnf");
		File empw = SourcePassManDriver.getMpwFileName();
		File txnDataStore = SourcePassManDriver.getDataStoreFileName();

		// for overinstall, we will delete passman.cnf and passman data files from
		// source server/config dir
		deleteFile(passmancnf);
		deleteFile(empw);
		deleteFile(txnDataStore);
	}

	// invoked only in case of not overinstall case
	// Cleans existing passman files, if any, from the destination config folder.
	private void cleanDestPassManConfigFile() throws IOException, MigrationException {
		File passmancnf = new File(this.destConfigDir.getAbsolutePath() + File.separatorChar + "passman.cnf");
		// Default names, replaced by the names in the destination config when it gives them.
		File empw = new File(this.destConfigDir.getAbsolutePath() + File.separatorChar + "empw.dat");
		File txnDataStore = new File(this.destConfigDir.getAbsolutePath() + File.separatorChar + "txnPassStore.dat");

		// load passman config to get filenames of empw and txnDataStore
		// config data can be null if the destination has no passman config
		IData configData = OPMConfig.getConfigData(this.destConfigDir.getAbsolutePath());
		if (configData != null) {
			IDataMap configDataMap = new IDataMap(configData);
			IData params = configDataMap.getAsIData("DataStoreParams");
			if (params != null) {
				String dataStoreFileName = ValuesEmulator.getString(params, "fileName");
				txnDataStore = SourcePassManDriver.getAbsoluteFile(this.destConfigDir, dataStoreFileName);
			}
			params = configDataMap.getAsIData("MasterPwParams");
			if (params != null) {
				String masterPasswordFileName = ValuesEmulator.getString(params, "fileName");
				empw = SourcePassManDriver.getAbsoluteFile(this.destConfigDir, masterPasswordFileName);
			}

			// Files are deleted only when a destination config was found; with no config, nothing
			// is removed.
			deleteFile(passmancnf);
			deleteFile(empw);
			deleteFile(txnDataStore);
		}
	}

	private void cleanOldKeystorePasswordStore() throws IOException, MigrationException {
		// Removes the old keystore password folder from the source after its passwords were moved;
		// a backup is taken first.
		File passmanDir = new File(this.srcConfigDir.getAbsolutePath() + File.separatorChar + "security"
				+ File.separatorChar + "passman");
		if (passmanDir.exists()) {
			MigrationUtil.backup(passmanDir);
			boolean isDeleted =  deleteDir(passmanDir);		
			if (!isDeleted) {
				throw new MigrationException(MigrationUtil.formatMessage("passmanMigratorErrorFileNotDeleted",
						new Object[] { passmanDir.getAbsoluteFile() }));
			}
		}

	}

	 // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() returns null if the directory cannot be read, which would throw here.
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        
        // The directory is now empty so delete it
        return dir.delete();
    }

	private void deleteFile(File passmanFile) throws MigrationException, IOException {
		if (passmanFile.exists()) {
			// Backed up before deletion. A file that does not exist is skipped with no error.
			MigrationUtil.backup(passmanFile);
			boolean isDeleted = passmanFile.delete();
			if (!isDeleted) {
				throw new MigrationException(MigrationUtil.formatMessage("passmanMigratorErrorFileNotDeleted",
						new Object[] { passmanFile.getAbsoluteFile() }));
			}
		}
	}

	private void migrateConfigPassMan() throws IOException {

		File srcFile = getConfigPassmanFile(this.srcConfigDir);
		File destFile = getConfigPassmanFile(this.destConfigDir);
		// Copies configPassman.cnf from source to destination by way of MigrationUtil.backup.
		MigrationUtil.backup(srcFile, destFile);
	}


	private Map<String, PasswordWrapper> getSrcOutboundPasswords() throws Exception {

		Map<String, PasswordWrapper> retval = null;
		retval = SourcePassManDriver.getOutboundPasswords();
		return retval;
	}
	
	private void saveDestOutboundPasswords(Map<String, PasswordWrapper> passMap)
			throws PasswordManagerException {
			DestinationPassManDriver.storeOutboundPasswords(passMap);
	}

	private void saveDestKeyStorePasswords(Map<String, PasswordWrapper> passMap)
			throws PasswordManagerException {
			DestinationPassManDriver.storeKeyStorePasswords(passMap);
	}

	/**
	 * Read key store passwords from configured Password manager
	 */
	private Map<String, PasswordWrapper> retrieveKeystorePasswords() {
		// Sets a JVM-wide property pointing the shared password manager at the source config
		// before the factory is called. The change is not undone, so later factory users in this
		// JVM see it too.
		System.setProperty("com.webmethods.sc.config.configRoot", srcConfigDir.getAbsolutePath());
		PassMan ksPassMan = (PassMan)PasswordManagerFactory.getSharedComponentPasswordManager();
		String[] allHandles = ksPassMan.listHandles();
		if (allHandles == null) {
			allHandles = new String[0];
		}
		Map<String, PasswordWrapper> passwordMap = new HashMap<String, PasswordWrapper>();
		// Unlike the outbound path, a handle with no stored password is not skipped; a null here
		// throws from toString.
		com.webmethods.sc.WmSecureString secureString = null;
		String encCode = null;
		PasswordWrapper wrapper = null;
		for (String handle : allHandles) {
			secureString = ksPassMan.retrievePassword(handle);
			encCode = ksPassMan.retrieveEncryptionCode(handle);
			wrapper = new PasswordWrapper(secureString.toString(), encCode);
			passwordMap.put(handle, wrapper);
		}
		return passwordMap;
	}
	
}
