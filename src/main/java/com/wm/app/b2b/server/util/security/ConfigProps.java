package com.wm.app.b2b.server.util.security;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Utility class for converting outbound password store configuration
 * properties into IData.
 */
public final class ConfigProps {
    /** Name of the server message bundle. */
    private static final String MSG_BUNDLE =
            "com.wm.resources.B2BServMsgBundle"; 

    /** Message key of the login prompt title. */
    private static final String BUNDLE_TITLE = "14.37";

    /** Message key of the login prompt text. */
    private static final String PROMPT_TITLE = "14.38";

    /** Prefix for password storage config items. */
    private static final String DS_PREFIX = "outbound.password.store"; 

    /** Prefix for password storage field items. */
    private static final String DS_FIELD_PREFIX = DS_PREFIX + ".field."; 

    /** Prefix for master password config items. */
    private static final String MPW_PREFIX = "master.password"; 

    /** Prefix for master password field items. */
    private static final String MPW_FIELD_PREFIX =
                                        MPW_PREFIX + ".field."; 

    /** Master password storage flag key. */
    private static final String MPW_STORE_KEY =
                                        MPW_PREFIX + ".storeInFile";

    /** Key to default encryption code. */
    private static final String DEF_ENC_CODE_KEY = "default.encryptor";


    /** Key of the login title parameter. */
    private static final String LOGIN_TITLE_KEY = "title";

    /** Key of the login prompt parameter. */
    private static final String LOGIN_PROMPT_KEY = "prompt";

    /**
     * Static method to return config data from the supplied props file.
     * @param inFile The props file
     * @return IData containing configuration values
     * @exception Exception Thrown if a problem occurs reading or parsing
     *     the property file.
     */
    public static IData dataFromPropsFile(File inFile) throws Exception {
        // A null file produces empty Properties, in which case only an empty EncryptorInfo entry
        // is added.
        Properties props =
                (inFile == null) ? new Properties() : getProps(inFile);
        IData returnData = IDataFactory.create();
        IDataCursor cursor = returnData.getCursor(); 
        // Entries are appended in this order: DataStoreParams, MasterPasswordClass,
        // MasterPwParams, EncryptorInfo.
        transferDataStoreProps(props, cursor);
        transferMasterPwProps(props, cursor);
        transferEncryptorProps(props, cursor);
        cursor.destroy();
        return returnData;
    }

    /**
     * Transfer the field:value pairs from the props
     * to the cursor.
     * @param inProps The props to transfer
     * @param inCursor The data cursor to transfer to
     */
    private static void transferDataStoreProps(Properties inProps,
            IDataCursor inCursor) {
        // With no properties the DataStoreParams key is left out entirely rather than added empty.
        if (inProps != null && inProps.size() > 0) {
            IData dsData = extractFieldData(inProps, DS_FIELD_PREFIX);
            inCursor.insertAfter("DataStoreParams", dsData);
        }
    }

    /**
     * Transfer the field:value pairs from the props
     * to the cursor.
     * @param inProps The props to transfer
     * @param inCursor The data cursor to transfer to
     */
    private static void transferMasterPwProps(Properties inProps,
            IDataCursor inCursor) {
        if (inProps != null && inProps.size() > 0) {
            IData mpwData = extractFieldData(inProps, MPW_FIELD_PREFIX);
            String storeFlagStr = inProps.getProperty(MPW_STORE_KEY);
            // Without the storeInFile key no class is chosen and no login defaults are added, but
            // MasterPwParams is still written.
            if (storeFlagStr != null) {
                // parseBoolean treats any value other than "true", ignoring case, as false, which
                // selects the login prompt class.
                boolean storeFlag = Boolean.parseBoolean(storeFlagStr);
                String mpwClassName = storeFlag ? "com.webmethods.sc.security.passman.impl.masterpw.entrust.EntrustMasterPassword" : "com.webmethods.sc.security.passman.impl.masterpw.LoginMasterPassword";
                inCursor.insertAfter("MasterPasswordClass", mpwClassName);
                if (! storeFlag) {
                    addLoginParams(mpwData);
                }
            }
            inCursor.insertAfter("MasterPwParams", mpwData);
        }

    }

    /**
     * Method to insert login params from B2BServMsgBundle.properties
     * if not inserted from the caller.
     */
    private static void addLoginParams(final IData inData) {
        IDataCursor csr = inData.getCursor();
        ResourceBundle bundle =
                ResourceBundle.getBundle(MSG_BUNDLE);
        // getString throws MissingResourceException for an absent key instead of returning null,
        // so the null checks never skip anything.
        String loginTitle = bundle.getString(BUNDLE_TITLE);
        if ((! csr.first(LOGIN_TITLE_KEY)) && loginTitle != null) {
            csr.insertAfter(LOGIN_TITLE_KEY, loginTitle);
        }
        String loginPrompt = bundle.getString(PROMPT_TITLE);
        if ((! csr.first(LOGIN_PROMPT_KEY)) && loginPrompt != null) {
            csr.insertAfter(LOGIN_PROMPT_KEY, loginPrompt);
        }
        csr.destroy();
    }

    /**
     * Transfer the field:value pairs from the props
     * to the cursor.
     * @param inProps The props to transfer
     * @param inCursor The data cursor to transfer to
     */
    private static void transferEncryptorProps(Properties inProps,
            IDataCursor inCursor) {
        IData encInfo = IDataFactory.create();
        if (inProps != null && inProps.size() > 0) {
            IDataCursor csr = encInfo.getCursor();
            String defaultCode = inProps.getProperty(DEF_ENC_CODE_KEY);
            // An empty code is treated the same as a missing one.
            if (defaultCode != null && defaultCode.length() > 0) {
                csr.insertAfter("DefaultEncryptorCode", defaultCode);
            }
            csr.destroy();
        }
        // EncryptorInfo is always added, even when it is empty.
        inCursor.insertAfter("EncryptorInfo", encInfo);
    }

    /**
     * Method to load a props file into a Properties object.
     */
    private static Properties getProps(File inFile) throws Exception {
        Properties returnProps = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inFile);
            returnProps.load(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return returnProps;
    }

    /**
     * Method to collect the properties with the supplied prefix into an
     * IData, keyed by the property name without the prefix.
     */
    private static IData extractFieldData(Properties inProps,
            String inPrefix) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        String[] keys = extractPropKeysByPrefix(inProps, inPrefix);
        int prefLen = inPrefix.length();
        for (int ndx = 0; ndx < keys.length; ndx++) {
            String nextKey = keys[ndx];
            // Strips the prefix, so "master.password.field.x" becomes "x".
            String mapKey = nextKey.substring(prefLen);
            csr.insertAfter(mapKey, inProps.getProperty(nextKey));
        }
        csr.destroy();
        return returnData;
    }

    /**
     * Method to extract the property keys that begin with the supplied prefix.
     * @param inProps The Properties object to query
     * @param inPrefix The prefix to look for
     * @return String array of property keys
     */
    private static String[] extractPropKeysByPrefix(Properties inProps,
            String inPrefix) {
        ArrayList fieldNames = new ArrayList();
        Enumeration keys = inProps.propertyNames();
        while (keys.hasMoreElements()) {
            String nextKey = (String) keys.nextElement();
            if (nextKey.startsWith(inPrefix)) {
                fieldNames.add(nextKey);
            }
        }
        return (String[]) fieldNames.toArray(
                        new String[fieldNames.size()]);
    }
}
