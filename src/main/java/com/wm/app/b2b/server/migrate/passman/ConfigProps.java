package com.wm.app.b2b.server.migrate.passman;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/************************************************************************
 * Used to convert old password manager configuration property files 
 * into corresponding documents.
 ****
 ***/
public class ConfigProps {

	// old prop file keys
	private static final String DS_PREFIX       = "outbound.password.store";
	/**
	 * Keys under this prefix become DataStoreParams entries with the prefix removed, so
	 * "outbound.password.store.field.x" is stored as "x".
	 */
	private static final String DS_FIELD_PREFIX = DS_PREFIX + ".field.";
	private static final String MPW_PREFIX      = "master.password";
	/**
	 * Same stripping for the master password group, so "master.password.field.y" is stored as "y".
	 */
	private static final String MPW_FIELD_PREFIX = MPW_PREFIX + ".field.";
	/**
	 * Not matched by MPW_FIELD_PREFIX, so this flag never appears in MasterPwParams.
	 */
	private static final String MPW_STORE_KEY    = MPW_PREFIX + ".storeInFile";
	private static final String DEF_ENC_CODE_KEY = "default.encryptor";
	private static final String LOGIN_TITLE_KEY  = "title";
	private static final String LOGIN_PROMPT_KEY = "prompt";

	private ConfigProps() {}

	/************************************************************************
	 * Read data sets of data store properties, encryptor codes, and 
	 * a flag for whether or not to keep the master password in a file. 
	 * Scan a properties file and extract field values for data storage 
	 * and master password from props with a specific set of prefixes. 
	 * Build a document with one key per property for each group.
	 *****
	 * @param inFile Properties file containing old-style props for config 
	 * of passman services. Can be a null File reference, in which case 
	 * no fields will be extracted for the data storage or the master 
	 * password and the encryptor info document stays empty.
	 *****
	 * @return IData document with field data for data store, field data
	 * for master password, and encryptor info. If the master password 
	 * is not stored in a file, a login title and prompt will be provided.
	 ***/
	public static IData dataFromPropsFile(File inFile) throws Exception {
		// A null file gives empty props, so only an empty EncryptorInfo document reaches the
		// result.
		Properties props = inFile == null ? new Properties() : getProps(inFile);
		IData returnData = IDataFactory.create();
		IDataCursor cursor = returnData.getCursor();

		// Order sets the key order in the result: DataStoreParams, then MasterPasswordClass when
		// the flag is present, MasterPwParams, and EncryptorInfo last.
		transferDataStoreProps(props, cursor);
		transferMasterPwProps(props, cursor);
		transferEncryptorProps(props, cursor);

		cursor.destroy();
		return returnData;
	}

	/************************************************************************
	 * Extract the data store field properties into a document and add it 
	 * to the result document.
	 *****
	 * @param inProps Properties instance with console property values.
	 * @param inoCursor The cursor of the result document.
	 ***/
	private static void transferDataStoreProps(Properties inProps, 
                                               IDataCursor inoCursor) {
		// An empty file or a null file adds no DataStoreParams key at all, rather than an empty
		// document.
		if (inProps == null || inProps.size() <= 0) // no props, no doc
			return;

		IData dsData = extractFieldData(inProps, DS_FIELD_PREFIX);
		inoCursor.insertAfter("DataStoreParams", dsData);
	}

	/************************************************************************
	 * Extract the master password field properties into a document and 
	 * add it to the result document. If the store flag is set, the 
	 * matching master password class is added as well; if the master 
	 * password is not stored in a file, login params are added.
	 *****
	 * @param inProps Properties instance with console property values.
	 * @param inoCursor The cursor of the result document.
	 ***/
	private static void transferMasterPwProps(Properties inProps, 
                                              IDataCursor inoCursor) {
		if (inProps == null || inProps.size() <= 0) // no props, no doc
			return;

		IData mpwData = extractFieldData(inProps, MPW_FIELD_PREFIX);

		// the store flag selects the master password class
		String storeFlagStr = inProps.getProperty(MPW_STORE_KEY);
		// Without the flag, no class is chosen and no login params are added; only the field data
		// is kept.
		if (storeFlagStr != null) {
			// Boolean.valueOf is true only for "true" in any case, so any other text selects the
			// login class.
			boolean storeFlag = Boolean.valueOf(storeFlagStr).booleanValue();
			String mpwClassName = storeFlag       
                ? "com.wm.app.passman.masterpw.EntrustMasterPassword"
                : "com.wm.app.passman.masterpw.LoginMasterPassword";
			inoCursor.insertAfter("MasterPasswordClass", mpwClassName);
			// Login params are added only when the password is not kept in a file.
			if (! storeFlag)
				addLoginParams(mpwData);
		}

		// Inserted after MasterPasswordClass, so that key comes first when it is present.
		inoCursor.insertAfter("MasterPwParams", mpwData);
	}

	// adds login title and prompt from the message bundle unless present
	private static void addLoginParams(IData inoData) {
		IDataCursor csr = inoData.getCursor();
		ResourceBundle bundle = 
            ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");
		String loginTitle = bundle.getString("14.37");
		// A title or prompt given in the props file takes precedence over the bundle text.
		if (! csr.first(LOGIN_TITLE_KEY) && loginTitle != null)
			csr.insertAfter(LOGIN_TITLE_KEY, loginTitle);
		String loginPrompt = bundle.getString("14.38");
		if (! csr.first(LOGIN_PROMPT_KEY) && loginPrompt != null)
			csr.insertAfter(LOGIN_PROMPT_KEY, loginPrompt);
		csr.destroy();
	}

	// builds a subdoc for the default encryptor code 
	private static void transferEncryptorProps(Properties inProps, 
                                               IDataCursor inoCursor) {
		IData encInfo = IDataFactory.create();
        // EncryptorInfo is always added, even when empty, unlike the other two groups.
        if (inProps != null && inProps.size() > 0) {
            IDataCursor csr = encInfo.getCursor();
            String defaultCode = inProps.getProperty(DEF_ENC_CODE_KEY);
            // An empty code is treated like a missing one.
            if (defaultCode != null && defaultCode.length() > 0)
                csr.insertAfter("DefaultEncryptorCode", defaultCode);
            csr.destroy();
        }
        inoCursor.insertAfter("EncryptorInfo", encInfo);
	}

	// load and return a Properties object from the passed file
	private static Properties getProps(File inFile) throws Exception {
		Properties returnProps = new Properties();
		// try-with-resources closes the stream even if load throws.
		try (FileInputStream fis = new FileInputStream(inFile)) {
			returnProps.load(fis);
		}
		return returnProps;	
	}

	// get keys from specified properties with given prefix, assign to 
	// new document with keys stripped of prefix
	private static IData extractFieldData(Properties inProps, String inPrefix){
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		String[] keys = extractPropKeysByPrefix(inProps, inPrefix);
		int prefLen = inPrefix.length(), ndx = 0;
		for (ndx = 0; ndx < keys.length; ndx++) {
			String nextKey = keys[ndx];
			// The key starts with the prefix, so the substring is the text after it; a key equal
			// to the prefix yields the empty key.
			String mapKey = nextKey.substring(prefLen);
			csr.insertAfter(mapKey, inProps.getProperty(nextKey));
		}

		csr.destroy();
		return returnData;
	}

	// returns array of keys from Properties w/ particular prefix
	private static String[] extractPropKeysByPrefix(Properties inProps, 
                                                    String inPrefix) {
		ArrayList fieldNames = new ArrayList();
		// propertyNames also includes keys from default properties; the order is not defined, so
		// field order in the document can vary.
		Enumeration keys = inProps.propertyNames();
		while (keys.hasMoreElements()) {
			String nextKey = (String) keys.nextElement();
			if (nextKey.startsWith(inPrefix))
				fieldNames.add(nextKey);
		}
		return (String[]) fieldNames.toArray(new String[0]);
	}
}
