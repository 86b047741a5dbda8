package com.wm.util;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's global variables, by key. A secure variable's value is kept in the outbound
 * password store under a handle, and the variable holds the handle, which is also what is saved
 * in globalVariables.cnf.
 */
public class GlobalVariables
{
    private static final String HANDLE_PREFIX = "wm.is.globalvariable.";
    private static GlobalVariables instance;

    private final ConcurrentHashMap<String, GlobalVariableValue> vars = new ConcurrentHashMap<String, GlobalVariableValue>();

    /** A variable: its stored value (the password handle of a secure one) and whether it is secure. */
    public static class GlobalVariableValue
    {
        private final String value;
        private final boolean secure;

        public GlobalVariableValue(String value, boolean secure)
        {
            this.value = value;
            this.secure = secure;
        }

        /** The value as stored: the text itself, or for a secure variable its password handle. */
        public String getValue()
        {
            return value;
        }

        public boolean isSecure()
        {
            return secure;
        }
    }

    private GlobalVariables()
    {
    }

    public static synchronized GlobalVariables getInstance()
    {
        if (instance == null)
            instance = new GlobalVariables();
        return instance;
    }

    /** Drops the variables kept in memory. */
    public static synchronized void shutdown()
    {
        // The next getInstance starts empty, and secrets already in the password store stay there.
        instance = null;
    }

    /** Sets a variable; a secure value goes to the password store. */
    public void put(String key, String value, boolean isSecure) throws PasswordManagerException
    {
        if (key == null)
            return;
        if (isSecure) {
            // The handle depends only on the key, so setting a secure variable again overwrites
            // the same store entry and nothing needs removing.
            String handle = HANDLE_PREFIX + key;
            PasswordManager pm = OutboundPasswordStore.getStore();
            if (pm == null)
                throw new PasswordManagerException(new IllegalStateException("The outbound password store is not available"));
            // A null value is stored as an empty secret. The store is written before the map, so
            // if storePassword throws, the variable keeps its earlier state.
            pm.storePassword(handle, new WmSecureString(value == null ? "" : value));
            vars.put(key, new GlobalVariableValue(handle, true));
        } else {
            GlobalVariableValue old = vars.put(key, new GlobalVariableValue(value, false));
            // The map is updated first and the old secure value's secret removed afterwards. If
            // that removal throws, the plain value is already set.
            removeSecret(old);
        }
    }

    /** Sets a variable as read from globalVariables.cnf (a secure one as its handle). */
    public void putFromFile(String key, String value, boolean isSecure)
    {
        // The password store is not touched, because the value is taken to be a handle already in
        // it.
        if (key != null)
            vars.put(key, new GlobalVariableValue(value, isSecure));
    }

    public GlobalVariableValue get(String key)
    {
        return key == null ? null : vars.get(key);
    }

    /** Removes a variable, and a secure one's value from the password store. */
    public GlobalVariableValue remove(String key) throws PasswordManagerException
    {
        if (key == null)
            return null;
        GlobalVariableValue old = vars.remove(key);
        removeSecret(old);
        return old;
    }

    private void removeSecret(GlobalVariableValue v) throws PasswordManagerException
    {
        if (v != null && v.isSecure()) {
            PasswordManager pm = OutboundPasswordStore.getStore();
            // Without a store nothing is removed from it, though the variable is already gone from
            // the map.
            if (pm != null)
                pm.removePassword(v.getValue());
        }
    }

    public boolean keyExists(String key)
    {
        return key != null && vars.containsKey(key);
    }

    public int size()
    {
        return vars.size();
    }

    /** The keys in alphabetical order. */
    public String[] listKeys()
    {
        // A snapshot, so variables added or removed afterwards are not reflected.
        String[] k = vars.keySet().toArray(new String[0]);
        Arrays.sort(k);
        return k;
    }
}
