package com.webmethods.sc.security.passman;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.webmethods.sc.security.passman.impl.PassManFactory;

/**
 * Stand-in for the factory of the shared password manager of the platform's
 * components: its configuration is security/passman/scPassMan.config.xml under the
 * directory the system property com.webmethods.sc.config.configRoot names (default:
 * "config" under the server's home); without that file the store is
 * security/passman/scPassMan.store there.
 */
public final class PasswordManagerFactory
{
    private static final String CONFIG_ROOT_PROPERTY = "com.webmethods.sc.config.configRoot";

    private PasswordManagerFactory()
    {
    }

    /**
     * @return the shared manager of the current configuration root
     * @throws IllegalStateException when its store can't be opened
     */
    public static PasswordManager getSharedComponentPasswordManager()
    {
        String r = System.getProperty(CONFIG_ROOT_PROPERTY);
        File root = r != null ? new File(r) : new File(System.getProperty("watt.server.homeDir", "."), "config");
        File dir = new File(root, "security" + File.separator + "passman");
        File xml = new File(dir, "scPassMan.config.xml");
        try {
            PassManConfig cfg;
            if (xml.exists()) {
                cfg = ConfigXML.configFromXMLFile(xml.getPath());
            } else {
                cfg = new PassManConfig();
                Map<String, String> ds = new HashMap<String, String>();
                ds.put("fileName", new File(dir, "scPassMan.store").getPath());
                cfg.setDataStore(null, ds);
                Map<String, String> mp = new HashMap<String, String>();
                mp.put("fileName", new File(dir, "scPassMan.mpw").getPath());
                cfg.setMasterPassword(null, mp);
            }
            return PassManFactory.create("sc:" + root.getAbsolutePath(), cfg);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot open the shared password store under " + root + ": " + e.getMessage(), e);
        }
    }
}
