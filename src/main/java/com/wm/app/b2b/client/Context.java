package com.wm.app.b2b.client;

import com.wm.data.IData;

import javax.crypto.Cipher;

/**
 * A plain (not guaranteed-delivery) client context.
 */
public class Context extends BaseContext {

    public Context() {
    }

    /** Runs the service ifc:svc on the connected server and returns its output. */
    public IData invoke(String ifc, String svc, IData input) throws ServiceException {
        return request(ifc, svc, input);
    }

    /**
     * The strength of the SSL this JVM supports: 1 strong (128-bit and up ciphers allowed),
     * 2 weak (export strength only).
     */
    public static int getSSLSupport() {
        try {
            // Any failure of the check counts as weak support rather than an error.
            return Cipher.getMaxAllowedKeyLength("AES") >= 128 ? 1 : 2;
        } catch (Exception e) {
            return 2;
        }
    }
}
