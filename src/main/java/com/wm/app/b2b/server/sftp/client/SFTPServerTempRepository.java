package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A host key repository used once, to fetch the host key of a server: it knows no key, and writes
 * the key the server offers to a file (OpenSSH public key format: type and Base64 key).
 */
public class SFTPServerTempRepository implements HostKeyRepository {

    private final String _file;
    private String _written;
    private SFTPClientException _addException;

    public SFTPServerTempRepository(String publicKeyFile) {
        _file = publicKeyFile;
    }

    public int check(String host, byte[] key) {
        // No key is ever known here, so the server's key can only reach this repository through
        // add.
        return NOT_INCLUDED;
    }

    public void add(HostKey hostkey, UserInfo ui) {
        OutputStream out = null;
        try {
            // Each call overwrites the file, so a later key replaces an earlier one.
            out = new FileOutputStream(_file);
            // getKey() is the Base64 form of the blob, so the line reads back with
            // SFTPClientUtil.getPublicKeyFromFile.
            out.write((hostkey.getType() + " " + hostkey.getKey() + "\n").getBytes("UTF-8"));
            // Set only after a successful write; it stays null when writing failed or add was
            // never called.
            _written = _file;
        } catch (IOException e) {
            // Kept instead of thrown because add declares no checked exception; callers read it
            // with getAddExecption.
            _addException = new SFTPClientException(SFTPClientExceptionBundle.class,
                    SFTPClientExceptionBundle.ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE, null, e, new Object[] { _file });
        } finally {
            if (out != null) {
                // A failure on close is ignored.
                try { out.close(); } catch (IOException e) { }
            }
        }
    }

    /** The error of writing the key file, or null. */
    public SFTPClientException getAddExecption() {
        return _addException;
    }

    /** The file the key was written to, or null when the server offered none. */
    public String getPublicKeyFile() {
        return _written;
    }

    public void remove(String host, String type) {
    }

    public void remove(String host, String type, byte[] key) {
    }

    public String getKnownHostsRepositoryID() {
        return "SFTPServerTempRepository";
    }

    public HostKey[] getHostKey() {
        return new HostKey[0];
    }

    public HostKey[] getHostKey(String host, String type) {
        return new HostKey[0];
    }
}
