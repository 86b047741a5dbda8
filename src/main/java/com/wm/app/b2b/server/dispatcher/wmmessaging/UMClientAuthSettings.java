package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The client authentication settings of the Universal Messaging aliases: the basic auth password
 * kept in the outbound password store, and for SSL the key and trust stores named by keystore
 * aliases (config/security/keystore/keystore.cnf).
 */
public class UMClientAuthSettings {

    private static final String KEYSTORE_CONFIG = "security" + File.separator + "keystore" + File.separator + "keystore.cnf";

    private UMClientAuthSettings() {
    }

    public static String constructPasswordHandle(String aliasName) {
        // The handle is this prefix plus the alias name, e.g. alias um1 gives
        // wm.is.admin.messaging.um.clientAuth.um1. A password is found only under that exact name.
        return "wm.is.admin.messaging.um.clientAuth." + aliasName;
    }

    /** The basic auth password of the alias, or null. */
    public static String retrievePassword(String aliasName) {
        try {
            WmSecureString pw = OutboundPasswordManager.retrievePassword(constructPasswordHandle(aliasName));
            return pw == null ? null : pw.toString();
        } catch (Exception e) {
            // A failed lookup is logged and reads as no password, so callers cannot tell the two
            // apart.
            JournalLogger.logError(90, 153, constructPasswordHandle(aliasName), e);
            return null;
        }
    }

    /**
     * Checks the settings (clientAuthType, umUser, umPassword, keyStoreAlias, keyAlias,
     * trustStoreAlias, alias) and saves the basic auth password of the alias.
     */
    public static void validateAndSaveAuthSettings(IData settings) throws MessagingSubsystemException {
        if (settings == null) {
            // Null settings pass without any check.
            return;
        }
        IDataCursor c = settings.getCursor();
        String type = IDataUtil.getString(c, "clientAuthType");
        String alias = IDataUtil.getString(c, "alias");
        String user = IDataUtil.getString(c, "umUser");
        String pwd = IDataUtil.getString(c, "umPassword");
        String ks = IDataUtil.getString(c, "keyStoreAlias");
        String key = IDataUtil.getString(c, "keyAlias");
        String ts = IDataUtil.getString(c, "trustStoreAlias");
        c.destroy();
        // Only basic auth stores anything here. SSL settings are only checked, and any other or
        // missing type is not checked at all.
        if (ClientAuthType.BASIC.toString().equals(type)) {
            if (user == null || user.length() == 0 || pwd == null || pwd.length() == 0) {
                throw new MessagingSubsystemException(MessagingBundle.UM_BA_NO_USER_PWD_FND);
            }
            try {
                // The password is kept under the handle of the alias name, not of the user.
                OutboundPasswordManager.storePassword(constructPasswordHandle(alias), new WmSecureString(pwd));
            } catch (Exception e) {
                throw new MessagingSubsystemException(e);
            }
        } else if (ClientAuthType.SSL.toString().equals(type)) {
            // SSL needs at least a key store or a trust store; a key store needs a key alias, and
            // a key alias needs a key store.
            if ((ks == null || ks.length() == 0) && (ts == null || ts.length() == 0)) {
                throw new MessagingSubsystemException(MessagingBundle.UM_SSL_NO_KS_OR_TS_FND);
            }
            if (ks != null && ks.length() > 0 && (key == null || key.length() == 0)) {
                throw new MessagingSubsystemException(MessagingBundle.UM_SSL_NO_KEY_ALIAS_FND);
            }
            if ((ks == null || ks.length() == 0) && key != null && key.length() > 0) {
                throw new MessagingSubsystemException(MessagingBundle.UM_SSL_NO_KS_FOR_KEY);
            }
        }
    }

    public static String getKeyStoreLocation(String storeAlias) throws ServerException {
        IData def = findStore("keyStores", storeAlias);
        return def == null ? null : location(def);
    }

    public static String getTrustStoreLocation(String storeAlias) throws ServerException {
        IData def = findStore("trustStores", storeAlias);
        return def == null ? null : location(def);
    }

    /** The password of the key or trust store of the given alias, or null. */
    public static String getStorePassword(String storeAlias) throws ServerException {
        // Key stores are searched first, so a name used for both gets the key store's password
        // handle. Each search reads keystore.cnf again.
        IData def = findStore("keyStores", storeAlias);
        if (def == null) {
            def = findStore("trustStores", storeAlias);
        }
        if (def == null) {
            return null;
        }
        IDataCursor c = def.getCursor();
        String handle = IDataUtil.getString(c, "passwordHandle");
        c.destroy();
        if (handle == null) {
            return null;
        }
        try {
            WmSecureString pw = OutboundPasswordManager.retrievePassword(handle);
            return pw == null ? null : pw.toString();
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    private static String location(IData def) {
        IDataCursor c = def.getCursor();
        String loc = IDataUtil.getString(c, "location");
        c.destroy();
        if (loc == null) {
            return null;
        }
        File f = new File(loc);
        // A relative location resolves against the server home directory, while keystore.cnf
        // itself is read from the config directory.
        if (!f.isAbsolute()) {
            f = new File(Server.getHomeDir(), loc);
        }
        return f.getPath();
    }

    private static IData findStore(String kind, String storeAlias) throws ServerException {
        // A null or empty alias names no store.
        if (storeAlias == null || storeAlias.length() == 0) {
            return null;
        }
        File file = new File(Server.getConfDir(), KEYSTORE_CONFIG);
        // Without keystore.cnf no store is found; a file that cannot be read or parsed throws.
        if (!file.exists()) {
            return null;
        }
        IData cfg;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is read and parsed again on every call.
            cfg = new IDataXMLCoder().decode(in);
        } catch (Exception e) {
            throw new ServerException(e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { }
            }
        }
        IDataCursor c = cfg.getCursor();
        IData[] stores = IDataUtil.getIDataArray(c, kind);
        c.destroy();
        for (int i = 0; stores != null && i < stores.length; i++) {
            IDataCursor sc = stores[i].getCursor();
            String name = IDataUtil.getString(sc, "name");
            sc.destroy();
            // The first store with a matching name wins.
            if (storeAlias.equals(name)) {
                return stores[i];
            }
        }
        return null;
    }
}
