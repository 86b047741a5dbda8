package com.webmethods.sc.security.passman.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the password manager's configuration: the data store (class and
 * parameters, "fileName" naming the encrypted store file), the master password
 * (class and parameters, "fileName" naming the file that keeps it), the encryptors
 * by code with the default one, and the master password's initial expiry in days.
 * Relative file names are taken from the server's home (system property
 * watt.server.homeDir, default the working directory).
 */
public class PassManConfig
{
    private String dataStoreClass;
    private Map dataStoreParams = new HashMap();
    private String masterPasswordClass;
    private Map masterPasswordParams = new HashMap();
    private final Map<String, String> encryptors = new LinkedHashMap<String, String>();
    private String defaultEncryptorCode;
    private int masterExpirationInterval;

    public String getDataStoreClass()
    {
        return dataStoreClass;
    }

    public Map getDataStoreParams()
    {
        return dataStoreParams;
    }

    public void setDataStore(String className, Map params)
    {
        dataStoreClass = className;
        dataStoreParams = params == null ? new HashMap() : params;
    }

    public String getMasterPasswordClass()
    {
        return masterPasswordClass;
    }

    public Map getMasterPasswordParams()
    {
        return masterPasswordParams;
    }

    public void setMasterPassword(String className, Map params)
    {
        masterPasswordClass = className;
        masterPasswordParams = params == null ? new HashMap() : params;
    }

    /** Encryptor class names by code, in the order added. */
    public Map<String, String> getEncryptors()
    {
        return encryptors;
    }

    public void addEncryptor(String code, String className)
    {
        encryptors.put(code, className);
    }

    public String getDefaultEncryptorCode()
    {
        return defaultEncryptorCode;
    }

    public void setDefaultEncryptorCode(String code)
    {
        defaultEncryptorCode = code;
    }

    /** Days a new master password stays valid; 0: it never expires. */
    public int getMasterExpirationInterval()
    {
        return masterExpirationInterval;
    }

    public void setMasterExpirationInterval(int days)
    {
        masterExpirationInterval = days;
    }
}
