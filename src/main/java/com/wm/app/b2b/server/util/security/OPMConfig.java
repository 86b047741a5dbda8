package com.wm.app.b2b.server.util.security;

import com.wm.app.passman.PassManConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The outbound password manager configuration of a config directory (the server's, or a
 * package's), kept in passman.cnf: DataStoreClass and DataStoreParams (fileName of the encrypted
 * store), MasterPwClass and MasterPwParams (fileName of the master password file), Encryptors
 * (class by code), DefaultEncryptor and MasterPwExpireInterval (days). Without the file the
 * defaults are used: txnPassStore.dat and empw.dat in the config directory, AES encryption and a
 * master password that does not expire.
 */
public class OPMConfig {

    public static final String FILE_NAME = "passman.cnf";
    public static final String DATA_STORE_CLASS = "DataStoreClass";
    public static final String DATA_STORE_PARAMS = "DataStoreParams";
    public static final String MASTER_PW_CLASS = "MasterPwClass";
    public static final String MASTER_PW_PARAMS = "MasterPwParams";
    public static final String ENCRYPTORS = "Encryptors";
    public static final String DEFAULT_ENCRYPTOR = "DefaultEncryptor";
    public static final String EXPIRE_INTERVAL = "MasterPwExpireInterval";

    static final String DEFAULT_STORE_CLASS = "com.webmethods.sc.security.passman.impl.FileDataStore";
    static final String DEFAULT_MASTER_CLASS = "com.webmethods.sc.security.passman.impl.FileMasterPassword";
    static final String DEFAULT_ENCRYPTOR_CODE = "AE";
    static final String DEFAULT_ENCRYPTOR_CLASS = "com.webmethods.sc.security.passman.impl.AESEncryptor";

    private final File configDir;
    private final boolean ilive;

    public OPMConfig(File configDir) {
        this(configDir, false);
    }

    /**
     * @param ilive whether the server runs as a tenant of a shared installation; the master
     *        password then expires only as configured, never by default.
     */
    public OPMConfig(File configDir, boolean ilive) {
        this.configDir = configDir;
        this.ilive = ilive;
    }

    public File getConfigFile() {
        return new File(configDir, FILE_NAME);
    }

    /** The stored configuration of the directory, or null when it has none. */
    public static IData getConfigData(String configDir) {
        File f = new File(configDir, FILE_NAME);
        // An empty file counts as no configuration. A read error also gives null, so the caller
        // cannot tell it from a missing file.
        if (!f.isFile() || f.length() == 0)
            return null;
        try {
            return new XMLCoder(true).readFromFile(f);
        } catch (IOException e) {
            return null;
        }
    }

    /** The configuration with the defaults filled in. */
    public PassManConfig asPassManConfig() throws PasswordManagerException {
        Values v = null;
        File f = getConfigFile();
        // A missing or empty file means all defaults. Unlike getConfigData, a read error here
        // throws rather than giving null.
        if (f.isFile() && f.length() > 0) {
            try {
                v = new XMLCoder(true).readFromFile(f);
            } catch (IOException e) {
                throw new PasswordManagerException(e);
            }
        }
        if (v == null)
            v = new Values();

        PassManConfig c = new PassManConfig();
        Map store = toMap(v.getIData(DATA_STORE_PARAMS));
        // A relative fileName is taken against the config directory: "data/x.dat" under /opt/cfg
        // becomes /opt/cfg/data/x.dat. With no fileName, the file is txnPassStore.dat there.
        resolve(store, "txnPassStore.dat");
        c.setDataStore(string(v, DATA_STORE_CLASS, DEFAULT_STORE_CLASS), store);
        Map master = toMap(v.getIData(MASTER_PW_PARAMS));
        resolve(master, "empw.dat");
        c.setMasterPassword(string(v, MASTER_PW_CLASS, DEFAULT_MASTER_CLASS), master);
        IData enc = v.getIData(ENCRYPTORS);
        if (enc != null) {
            IDataCursor ec = enc.getCursor();
            // String.valueOf turns a non-string value into its text, and a null value into "null".
            while (ec.next())
                c.addEncryptor(ec.getKey(), String.valueOf(ec.getValue()));
            ec.destroy();
        }
        // The AES default is added only when no encryptor is configured; configured encryptors
        // replace it entirely.
        if (c.getEncryptors().isEmpty())
            c.addEncryptor(DEFAULT_ENCRYPTOR_CODE, DEFAULT_ENCRYPTOR_CLASS);
        c.setDefaultEncryptorCode(string(v, DEFAULT_ENCRYPTOR, DEFAULT_ENCRYPTOR_CODE));
        int days = 0;
        String d = v.getString(EXPIRE_INTERVAL);
        if (d != null) {
            try {
                // " 30 " gives 30. A missing or non-numeric interval gives 0, the default, which
                // does not expire.
                days = Integer.parseInt(d.trim());
            } catch (NumberFormatException e) {
                days = 0;
            }
        }
        c.setMasterExpirationInterval(days);
        return c;
    }

    /** Writes the configuration to passman.cnf. */
    public void savePassManConfig(com.webmethods.sc.security.passman.impl.PassManConfig c) throws PasswordManagerException {
        Values v = new Values();
        dump(c, v);
        try {
            // The directory is made first so the file has a parent to be written into.
            if (!configDir.exists())
                configDir.mkdirs();
            new XMLCoder(true).writeToFile(getConfigFile(), v);
        } catch (IOException e) {
            throw new PasswordManagerException(e);
        }
    }

    /** Puts the configuration into the document under the keys of passman.cnf. */
    public static void dump(com.webmethods.sc.security.passman.impl.PassManConfig c, IData out) {
        IDataCursor cur = out.getCursor();
        IDataUtil.put(cur, DATA_STORE_CLASS, c.getDataStoreClass());
        IDataUtil.put(cur, DATA_STORE_PARAMS, toValues(c.getDataStoreParams()));
        IDataUtil.put(cur, MASTER_PW_CLASS, c.getMasterPasswordClass());
        IDataUtil.put(cur, MASTER_PW_PARAMS, toValues(c.getMasterPasswordParams()));
        Values enc = new Values();
        for (Map.Entry<String, String> e : c.getEncryptors().entrySet())
            enc.put(e.getKey(), e.getValue());
        IDataUtil.put(cur, ENCRYPTORS, enc);
        IDataUtil.put(cur, DEFAULT_ENCRYPTOR, c.getDefaultEncryptorCode());
        // Written as text, the form asPassManConfig parses back.
        IDataUtil.put(cur, EXPIRE_INTERVAL, String.valueOf(c.getMasterExpirationInterval()));
        cur.destroy();
    }

    private void resolve(Map params, String dflt) {
        Object name = params.get("fileName");
        File file = new File(name == null ? dflt : name.toString());
        if (!file.isAbsolute())
            file = new File(configDir, file.getPath());
        // Stored as an absolute path, so the store does not depend on the working directory.
        params.put("fileName", file.getAbsolutePath());
    }

    private static String string(Values v, String key, String dflt) {
        String s = v.getString(key);
        // Blank or whitespace-only values fall back to the default; others are trimmed, so " AE "
        // gives "AE".
        return s == null || s.trim().length() == 0 ? dflt : s.trim();
    }

    private static Map toMap(IData d) {
        // A null document gives an empty mutable map, so resolve can still put fileName into it.
        Map m = new HashMap();
        if (d == null)
            return m;
        IDataCursor c = d.getCursor();
        while (c.next())
            m.put(c.getKey(), c.getValue());
        c.destroy();
        return m;
    }

    private static Values toValues(Map m) {
        Values v = new Values();
        if (m == null)
            return v;
        for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            v.put(String.valueOf(e.getKey()), e.getValue());
        }
        return v;
    }
}
