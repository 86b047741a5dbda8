package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.util.Base64;

/**
 * An SFTP server alias: the host and port of an SFTP server, the host key it must present, the
 * preferred key exchange algorithms and the proxy alias to connect through.
 */
public class SFTPServerAlias {

    private final String _alias;
    private final String _hostName;
    private final int _port;
    private final byte[] _hostKey;
    private final String _preferredKeyExchangeAlgo;
    private final String _proxyAlias;

    public SFTPServerAlias(String alias, String hostName, int port, byte[] hostKey, String kex, String proxyAlias) {
        _alias = alias;
        _hostName = hostName;
        _port = port;
        _hostKey = hostKey;
        _preferredKeyExchangeAlgo = kex;
        _proxyAlias = proxyAlias;
    }

    /** An alias from its stored form (see {@link #getIData()}). */
    public static SFTPServerAlias fromIData(IData data) {
        IDataCursor c = data.getCursor();
        String alias = IDataUtil.getString(c, "alias");
        String host = IDataUtil.getString(c, "hostName");
        // A missing port means 22, the SSH default port.
        int port = IDataUtil.getInt(c, "port", 22);
        String key = IDataUtil.getString(c, "hostKey");
        String kex = IDataUtil.getString(c, "preferredKeyExchangeAlgorithm");
        String proxy = IDataUtil.getString(c, "proxyAlias");
        c.destroy();
        // The host key is stored as Base64 text; an absent key stays null, and text that is not
        // Base64 throws IllegalArgumentException here.
        return new SFTPServerAlias(alias, host, port, key == null ? null : Base64.getDecoder().decode(key), kex, proxy);
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "alias", _alias);
        IDataUtil.put(c, "hostName", _hostName);
        // The port is stored as text; fromIData parses it back with getInt.
        IDataUtil.put(c, "port", String.valueOf(_port));
        // A null host key or proxy alias is left out rather than stored, so fromIData reads it
        // back as null.
        if (_hostKey != null) IDataUtil.put(c, "hostKey", Base64.getEncoder().encodeToString(_hostKey));
        IDataUtil.put(c, "preferredKeyExchangeAlgorithm", _preferredKeyExchangeAlgo);
        if (_proxyAlias != null) IDataUtil.put(c, "proxyAlias", _proxyAlias);
        c.destroy();
        return data;
    }

    public String getAlias() { return _alias; }
    public String getHostName() { return _hostName; }
    public int getPort() { return _port; }
    /**
     * Returns the array held by this alias, not a copy; a caller that changes it changes this
     * alias.
     */
    public byte[] getHostKey() { return _hostKey; }
    public String getPreferredKeyExchangeAlgo() { return _preferredKeyExchangeAlgo; }
    public String getProxyAlias() { return _proxyAlias; }

    /** The host key as JSch sees it, registered under the alias name. */
    public HostKey toHostKey() throws JSchException {
        // The alias name, not the host name, is the key's host, because
        // SFTPServerAliasRepository.check looks keys up by alias name.
        return new HostKey(_alias, _hostKey);
    }

    /** The fingerprint of the host key, or null without a usable key. */
    public String getFingerprint() {
        try {
            return _hostKey == null ? null : toHostKey().getFingerPrint(new JSch());
        } catch (JSchException e) {
            return null;
        }
    }

    /** The type of the host key (ssh-rsa, ...), or null. */
    public String getHostKeyType() {
        try {
            return _hostKey == null ? null : toHostKey().getType();
        } catch (JSchException e) {
            return null;
        }
    }
}
