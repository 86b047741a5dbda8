package com.wm.app.b2b.server.sftp.client;

import com.wm.util.LocalizedException;

/**
 * An error of the SFTP client configuration or of a connection to an SFTP server, with its
 * message from SFTPClientExceptionBundle.
 */
public class SFTPClientException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public SFTPClientException(Throwable t) {
        super(t);
    }

    public SFTPClientException(String msg) {
        super(msg);
    }

    /**
     * bundleKey picks the message in bundleClass and args fill its placeholders; the callers in
     * this package pass null as sourceId.
     */
    public SFTPClientException(Class bundleClass, String bundleKey, String sourceId, Object[] args) {
        super(bundleClass, bundleKey, sourceId, args);
    }

    public SFTPClientException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] args) {
        super(bundleClass, bundleKey, sourceId, t, args);
    }
}
