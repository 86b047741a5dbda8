package com.webmethods.sc.security.passman.impl;

import java.util.HashMap;
import java.util.Map;

import com.webmethods.sc.security.passman.PasswordManagerException;

/**
 * Stand-in for the password manager factory: makes one PassMan per id from its
 * configuration and hands the same one out again until it is removed.
 */
public final class PassManFactory
{
    private static final Map<String, PassMan> MANAGERS = new HashMap<String, PassMan>();

    private PassManFactory()
    {
    }

    /** Makes a new manager from the configuration each time. */
    public static PassMan create(PassManConfig config) throws PasswordManagerException
    {
        return create(null, config);
    }

    /**
     * @param id the manager's id; null makes a manager that is not kept
     */
    public static PassMan create(String id, PassManConfig config) throws PasswordManagerException
    {
        if (config == null) {
            throw new PasswordManagerException("No password manager configuration");
        }
        if (id == null) {
            return new PassMan(null, config);
        }
        synchronized (MANAGERS) {
            PassMan pm = MANAGERS.get(id);
            if (pm == null) {
                pm = new PassMan(id, config);
                MANAGERS.put(id, pm);
            }
            return pm;
        }
    }

    public static void removePassMan(String id)
    {
        synchronized (MANAGERS) {
            MANAGERS.remove(id);
        }
    }
}
