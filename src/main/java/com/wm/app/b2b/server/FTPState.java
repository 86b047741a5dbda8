/*
 * Protocol state for FTP connections: it reports protocol "ftp" and sub-protocol "FTP", does no
 * header processing, and carries no client certificates.
 */
package com.wm.app.b2b.server;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

public class FTPState extends ProtocolState {

    static final boolean DEBUG_FLAG = false;

    public FTPState(Socket conn) throws IOException {
        super(conn);
    }

    public void readHeader() throws IOException, AccessException {
        getInvokeState().setProtocolInfoIf(this);
    }

    public Object getProtocolProperty(String property) {
        // Fills gProp lazily on the first property lookup.
        if(gProp == null)
            initProtocolProps();
        return gProp.get(property);
    }

    public void processHeader() throws IOException, AccessException {
    }

    public void setCertificateChain(X509Certificate certs[]) {}

    public X509Certificate[] getCertificateChain() {
        // Returns an empty array, never null, and setCertificateChain ignores its argument.
        return new X509Certificate[0];
    }

    public String getProtocol() {
        return "ftp";
    }

    public String getSubProtocol() {
        return "FTP";
    }
}
