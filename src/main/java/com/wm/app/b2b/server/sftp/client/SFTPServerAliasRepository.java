package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.UserInfo;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SFTP server aliases of the server (sftpServerAliases.cnf in the SFTP configuration
 * directory). It is also the host key repository of the logins: a server must present exactly the
 * host key stored with its alias, and no other key is ever added.
 */
public class SFTPServerAliasRepository implements HostKeyRepository {

    private final IDataRegistry _registry;

    public SFTPServerAliasRepository(File sftpConfigDir) {
        // One entry per alias name, written as XML to sftpServerAliases.cnf in the given
        // directory.
        _registry = new IDataRegistry(new File(sftpConfigDir, SFTPClientConstants.SERVER_ALIASES_FILE), new IDataXMLCoder());
    }

    private SFTPServerAlias get(String alias) {
        // A null name, a missing entry and an entry that is not IData all read as no alias. Each
        // call decodes a new SFTPServerAlias.
        Object o = alias == null ? null : _registry.get(alias);
        return o instanceof IData ? SFTPServerAlias.fromIData((IData) o) : null;
    }

    public boolean serverAliasExists(String alias) {
        return get(alias) != null;
    }

    public void addSFTPServerAlias(String alias, String hostName, int port, byte[] hostKey, String kex, String proxyAlias)
            throws SFTPClientException {
        // Adding never replaces: an existing name is an error, and updateSFTPServerAlias is the
        // way to change one.
        if (serverAliasExists(alias)) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_ALREADY_EXISTS,
                    null, new Object[] { alias });
        }
        // The key must parse as a JSch host key before anything is written, so a rejected key
        // leaves the file unchanged.
        checkKey(hostKey);
        _registry.putWithWrite(alias, new SFTPServerAlias(alias, hostName, port, hostKey, kex, proxyAlias).getIData());
    }

    /** Changes an alias; a null host key keeps the stored one. */
    public void updateSFTPServerAlias(String alias, String hostName, int port, byte[] hostKey, String kex, String proxyAlias)
            throws SFTPClientException {
        SFTPServerAlias old = get(alias);
        if (old == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
                    null, new Object[] { alias });
        }
        // A null or empty key keeps the stored one, so host, port or proxy can change without
        // giving the key again; the kept key is checked like a new one.
        byte[] key = hostKey != null && hostKey.length > 0 ? hostKey : old.getHostKey();
        checkKey(key);
        _registry.putWithWrite(alias, new SFTPServerAlias(alias, hostName, port, key, kex, proxyAlias).getIData());
    }

    private static void checkKey(byte[] key) throws SFTPClientException {
        try {
            // Only whether JSch accepts the key matters; the HostKey built here is discarded.
            new HostKey("check", key);
        } catch (Exception e) {
            // Any failure, unchecked ones included, is reported as the unknown-format error with
            // the cause attached.
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FORMAT,
                    null, e, new Object[0]);
        }
    }

    public void deleteSFTPServerAlias(String alias) throws SFTPClientException {
        // A null result from removeWithWrite is reported as a missing alias.
        if (_registry.removeWithWrite(alias) == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
                    null, new Object[] { alias });
        }
    }

    /** The alias, or null when there is none of that name. */
    public SFTPServerAlias getSFTPServerAliasInfo(String alias) {
        return get(alias);
    }

    public String[] listServerAliasesNameOnly() {
        String[] keys = _registry.keys();
        // Sorted by name so listings come in a stable order.
        Arrays.sort(keys);
        return keys;
    }

    /** Each alias as data with the fingerprint and type of its host key instead of the key. */
    public IData[] listServerAliasesWithFingerprints() {
        String[] names = listServerAliasesNameOnly();
        List<IData> out = new ArrayList<IData>();
        for (String n : names) {
            SFTPServerAlias a = get(n);
            // A name whose entry is not alias data is skipped.
            if (a == null) continue;
            IData d = a.getIData();
            IDataCursor c = d.getCursor();
            // The key itself is taken out of the listing. Fingerprint and type are null when the
            // key is missing or JSch cannot parse it.
            if (c.first("hostKey")) c.delete();
            IDataUtil.put(c, "fingerprint", a.getFingerprint());
            IDataUtil.put(c, "hostKeyType", a.getHostKeyType());
            c.destroy();
            out.add(d);
        }
        return out.toArray(new IData[out.size()]);
    }

    /** Each alias as data with its host key, for deployment to another server. */
    public IData[] listSFTPServerAliasesForDeployment(String tenantID) throws IOException, SFTPClientException {
        String[] names = listServerAliasesNameOnly();
        List<IData> out = new ArrayList<IData>();
        for (String n : names) {
            SFTPServerAlias a = get(n);
            if (a != null) {
                IData d = a.getIData();
                // With a tenant ID every entry also carries it under packageName.
                if (tenantID != null) {
                    IDataCursor c = d.getCursor();
                    IDataUtil.put(c, "packageName", tenantID);
                    c.destroy();
                }
                out.add(d);
            }
        }
        return out.toArray(new IData[out.size()]);
    }

    // ------------------------------------------------------------------ HostKeyRepository

    /** The host is the server alias name (the session's host key alias). */
    public int check(String host, byte[] key) {
        // host is compared with alias names, not real host names, so a session must use the server
        // alias as its host key alias.
        SFTPServerAlias a = get(host);
        // No alias or no stored key gives NOT_INCLUDED; since add stores nothing, such a server
        // never becomes known.
        if (a == null || a.getHostKey() == null) {
            return NOT_INCLUDED;
        }
        // The offered key must equal the stored blob byte for byte; any other key is CHANGED.
        return Arrays.equals(a.getHostKey(), key) ? OK : CHANGED;
    }

    /** Keys are only stored through the aliases; a key a server offers is never added. */
    public void add(HostKey hostkey, UserInfo ui) {
    }

    /**
     * Removal through JSch does nothing; aliases are removed only with deleteSFTPServerAlias.
     */
    public void remove(String host, String type) {
    }

    public void remove(String host, String type, byte[] key) {
    }

    public String getKnownHostsRepositoryID() {
        return "SFTPServerAliases";
    }

    public HostKey[] getHostKey() {
        return getHostKey(null, null);
    }

    public HostKey[] getHostKey(String host, String type) {
        // A null host or type matches every alias or every type.
        List<HostKey> keys = new ArrayList<HostKey>();
        for (String n : _registry.keys()) {
            if (host != null && !host.equals(n)) continue;
            SFTPServerAlias a = get(n);
            if (a == null || a.getHostKey() == null) continue;
            try {
                HostKey k = a.toHostKey();
                if (type == null || type.equals(k.getType())) {
                    keys.add(k);
                }
            } catch (JSchException e) {
                // an unusable stored key is left out
            }
        }
        return keys.toArray(new HostKey[keys.size()]);
    }
}
