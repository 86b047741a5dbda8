package com.wm.app.b2b.server.sftp.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * An SFTP user alias: the user that logs in to the server of an SFTP server alias, by password
 * or by private key (kept in the identities directory; the password and pass phrase are kept in
 * the password store under their handles), and the connection settings.
 */
public class SFTPUserAlias {

    private String _alias;
    private String _userName;
    private String _authenticationType;
    private String _keyFileLocation;
    private String _passPhraseHandle;
    private String _passwordHandle;
    private int _noOfRetries;
    private int _connTimeout;
    private int _sessionTimeout;
    private String _compression;
    private int _compressionLevel;
    private String _sftpServerAlias;

    /**
     * An empty alias for the setters to fill; every field starts as null or 0.
     */
    public SFTPUserAlias() {
    }

    /** An alias from its stored form (see {@link #getIData()}). */
    public SFTPUserAlias(IData data) {
        IDataCursor c = data.getCursor();
        _alias = IDataUtil.getString(c, "alias");
        _userName = IDataUtil.getString(c, "userName");
        _authenticationType = IDataUtil.getString(c, "authenticationType");
        // The stored key is privateKeyFileLocation, the same key getIData writes.
        _keyFileLocation = IDataUtil.getString(c, "privateKeyFileLocation");
        _passPhraseHandle = IDataUtil.getString(c, "passPhraseHandle");
        _passwordHandle = IDataUtil.getString(c, "passwordHandle");
        // Absent numbers read as 0, here and for the timeouts and compression level.
        _noOfRetries = IDataUtil.getInt(c, "maximumRetries", 0);
        _connTimeout = IDataUtil.getInt(c, "connectionTimeout", 0);
        _sessionTimeout = IDataUtil.getInt(c, "sessionTimeout", 0);
        _compression = IDataUtil.getString(c, "compression");
        _compressionLevel = IDataUtil.getInt(c, "compressionLevel", 0);
        _sftpServerAlias = IDataUtil.getString(c, "sftpServerAlias");
        c.destroy();
    }

    /** The alias as data; the handles are kept, the secrets are not. */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "alias", _alias);
        IDataUtil.put(c, "userName", _userName);
        IDataUtil.put(c, "authenticationType", _authenticationType);
        // An absent key location or handle is left out, so the constructor reads it back as null;
        // the other strings are put even when null.
        if (_keyFileLocation != null) IDataUtil.put(c, "privateKeyFileLocation", _keyFileLocation);
        if (_passPhraseHandle != null) IDataUtil.put(c, "passPhraseHandle", _passPhraseHandle);
        if (_passwordHandle != null) IDataUtil.put(c, "passwordHandle", _passwordHandle);
        // Numbers are stored as text; the constructor parses them back with getInt.
        IDataUtil.put(c, "maximumRetries", String.valueOf(_noOfRetries));
        IDataUtil.put(c, "connectionTimeout", String.valueOf(_connTimeout));
        IDataUtil.put(c, "sessionTimeout", String.valueOf(_sessionTimeout));
        IDataUtil.put(c, "compression", _compression);
        IDataUtil.put(c, "compressionLevel", String.valueOf(_compressionLevel));
        IDataUtil.put(c, "sftpServerAlias", _sftpServerAlias);
        c.destroy();
        return data;
    }

    public String getAlias() { return _alias; }
    /**
     * Renaming changes only this object; a map from SFTPClientUtil.loadUserAliases stays keyed by
     * the old name.
     */
    public void setAlias(String alias) { _alias = alias; }
    public String getUserName() { return _userName; }
    public void setUserName(String userName) { _userName = userName; }
    public String getAuthenticationType() { return _authenticationType; }
    public void setAuthenticationType(String type) { _authenticationType = type; }
    public String getKeyFileLocation() { return _keyFileLocation; }
    public void setKeyFileLocation(String location) { _keyFileLocation = location; }
    public String getPassPhraseHandle() { return _passPhraseHandle; }
    public void setPassPhraseHandle(String handle) { _passPhraseHandle = handle; }
    public String getPasswordHandle() { return _passwordHandle; }
    public void setPasswordHandle(String handle) { _passwordHandle = handle; }
    public int getNoOfRetries() { return _noOfRetries; }
    public void setNoOfRetries(int n) { _noOfRetries = n; }
    public int getConnTimeout() { return _connTimeout; }
    public void setConnTimeout(int seconds) { _connTimeout = seconds; }
    public int getSessionTimeout() { return _sessionTimeout; }
    public void setSessionTimeout(int seconds) { _sessionTimeout = seconds; }
    public String getCompression() { return _compression; }
    public void setCompression(String compression) { _compression = compression; }
    public int getCompressionLevel() { return _compressionLevel; }
    public void setCompressionLevel(int level) { _compressionLevel = level; }
    public String getSftpServerAlias() { return _sftpServerAlias; }
    public void setSftpServerAlias(String alias) { _sftpServerAlias = alias; }
}
