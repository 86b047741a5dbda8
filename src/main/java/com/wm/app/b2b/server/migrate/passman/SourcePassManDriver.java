/*
 * Reads the source server's outbound password manager configuration, turns the data-store and
 * master-password file names into absolute paths, and opens that store so its passwords can be
 * copied out. Both isPassManMigrationRequired and init resolve the same two files and save them in
 * static fields, which the getters return afterwards, so the latest call's paths win.
 * getOutboundPasswords reads through the static store that only a successful init assigns, so init
 * must succeed first.
 */
package com.wm.app.b2b.server.migrate.passman;

import com.webmethods.sc.security.passman.PasswordWrapper;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.passman.PassManConfig;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SourcePassManDriver {
	/**
	 * Assigned only after init has opened the store; it stays at its earlier value, or null, when
	 * init returns false or throws.
	 */
	private static PasswordManager passStore;
    private static File mpwFileName;
    private static File dataStoreFileName;

    /**
     * Returns false when the data store file does not exist, or when initialization fails with a
     * wrapped ClassCastException, which is logged as an already migrated source; any other
     * PasswordManagerException propagates. PassManMigrator stops its source migration on false.
     */
    public static boolean init(File srcConfigDir) throws PasswordManagerException {
		
		PassManConfig configData = OutboundPasswordAdministrator.getConfigData(srcConfigDir);
		
		Map mpwMap = configData.getMasterPasswordParams();
		Map datastoreMap = configData.getDataStoreParams();
		
		String datastoreClass = configData.getDataStoreClass();
		String opwStore = (String)datastoreMap.get("fileName");
		File txnPassCnf = getAbsoluteFile(srcConfigDir, opwStore);
		// The stored name is replaced by its absolute path, so the store does not resolve a
		// relative name against the process working directory.
		datastoreMap.put("fileName", txnPassCnf.getAbsolutePath());
		setDataStoreFileName(txnPassCnf);
		configData.setDataStore(datastoreClass, datastoreMap);

		mpwMap = configData.getMasterPasswordParams();
		String mpwClass = configData.getMasterPasswordClass();
		String mpwFile = (String)mpwMap.get("fileName");
		File msPassCnf = getAbsoluteFile(srcConfigDir, mpwFile);
		setMpwFileName(msPassCnf);
		mpwMap.put("fileName", msPassCnf.getAbsolutePath());
		configData.setMasterPassword(mpwClass, mpwMap);
		if (txnPassCnf.exists()) {
			try {
			OutboundPasswordAdministrator.initWithPassManConfig(configData);
			passStore = OutboundPasswordAdministrator.getStore();
			}catch (PasswordManagerException ex) {
				// A ClassCastException inside the wrapper is taken to mean the source store is
				// already in the newer format.
				if(ex.getWrappedException() instanceof ClassCastException){
					MigrationUtil.recordMessage("passmanMigratorSourceInitFailAlreadyMigrated", null);
					return false;
				} else {
					throw ex;
				}
			}
		} else {
			return false;
		}
		return true;
    }
	
	public static boolean isPassManMigrationRequired(File srcConfigDir) throws PasswordManagerException {
		
		PassManConfig configData = OutboundPasswordAdministrator.getConfigData(srcConfigDir);
		
		Map mpwMap = configData.getMasterPasswordParams();
		Map datastoreMap = configData.getDataStoreParams();
		
		String datastoreClass = configData.getDataStoreClass();
		String opwStore = (String)datastoreMap.get("fileName");
		File txnPassCnf = getAbsoluteFile(srcConfigDir, opwStore);
		datastoreMap.put("fileName", txnPassCnf.getAbsolutePath());
		setDataStoreFileName(txnPassCnf);
		configData.setDataStore(datastoreClass, datastoreMap);

		mpwMap = configData.getMasterPasswordParams();
		String mpwClass = configData.getMasterPasswordClass();
		String mpwFile = (String)mpwMap.get("fileName");
		File msPassCnf = getAbsoluteFile(srcConfigDir, mpwFile);
		setMpwFileName(msPassCnf);
		mpwMap.put("fileName", msPassCnf.getAbsolutePath());
		configData.setMasterPassword(mpwClass, mpwMap);
		// Both files must exist; a data store without a master password file yields false, even
		// though init would still try to open it.
		if (msPassCnf.exists() && txnPassCnf.exists()) {
			return true;
		}
		return false;
	}

    public static File getMpwFileName() {
    	return mpwFileName;
    }

    public static void setMpwFileName(File mpwFile) {
    	
    	mpwFileName = mpwFile;
    }

    public static File getDataStoreFileName() {
    	return dataStoreFileName;
    }

    
    public static void setDataStoreFileName(File opwFileName) {
    	
    	dataStoreFileName = opwFileName;
    }

	// Resolves names starting with "config" against the server directory (parent of configDir)
	public static File getAbsoluteFile(File configDir, String fName) {
		File newFile = null;

		// For example, configDir /opt/IS/config with "config/txnPassStore.dat" gives
		// /opt/IS/config/txnPassStore.dat. A name such as "/data/x.dat" is used unchanged, and a
		// relative name without the prefix stays relative.
		String serverDir = new File(configDir.getParent()).getAbsolutePath();
		if (fName.startsWith("config")) {
			StringBuffer newName = new StringBuffer(serverDir);
			newName.append(File.separatorChar);
			newName.append(fName);
			newFile = new File(newName.toString());
		} else {
			newFile = new File(fName);
		}
		return newFile;
	}

    public static Map<String, PasswordWrapper> getOutboundPasswords() throws PasswordManagerException {

		Map<String, PasswordWrapper> passwordMap = new HashMap<String, PasswordWrapper>();
		PasswordWrapper wrapper = null;
		WmSecureString secureString = null;
		String encCode = null;
		String[] allHandles = OutboundPasswordAdministrator.listAllHandles();
		// A null handle list gives an empty map, never null, so callers can iterate without a
		// check.
		if(allHandles == null) {
			MigrationUtil.recordMessage("passmanMigratorSourceNoPasswordsToMigrate", null);
			return passwordMap;
		}
		
		MigrationUtil.recordMessage("passmanMigratorSourceHandleLength", Integer.valueOf(allHandles.length));
		
		for (String handle : allHandles) {
			// Relies on passStore having been set by a successful init.
			secureString = passStore.retrievePassword(handle);
			encCode = passStore.retrieveEncryptionCode(handle);
			MigrationUtil.recordMessage("passmanMigratorSourceEncryptionCodeForHandle", new Object[]{handle, encCode} );
			// Handles without a stored password are logged and left out, so the map can hold fewer
			// entries than the logged handle count.
			if (secureString == null) {
				MigrationUtil.recordMessage("passmanMratorSourceNoPasswordForHandle", handle);
			} else {
				wrapper = new PasswordWrapper(secureString.toString(), encCode);
				passwordMap.put(handle, wrapper);
			}
		}
		return passwordMap;

	}
	
	protected static WmSecureString getMasterPassword() {
		return OutboundPasswordAdministrator.getMasterPassword();
	}

	
	protected static int getMasterExpirationInterval() {

		try {
			return OutboundPasswordAdministrator.getMasterExpirationInterval();
		} catch (PasswordManagerException pme) {
			// fall back to an interval of 90
			return 90;
		}
	}
	
}
