package com.wm.app.b2b.server;

import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;

/**
 * An HTTPS listener (port): an HTTP listener whose connections are SSL sockets of the JDK's SSL
 * engine. Its identity is the key "alias" of the keystore alias "keyStore", the peers it trusts
 * are those of the truststore alias "trustStore" (all three kept in listeners.cnf; without
 * keyStore, the server's watt.security.ssl.keyStoreAlias and watt.security.ssl.keyAlias). The
 * handshake asks the client for its certificate, and HTTPState takes the chain the client
 * presented from this listener's socket factory.
 *
 * @see HTTPListenerFactory
 */
public class HTTPSListener extends HTTPListener
{
    private volatile JSSESecureSocketFactory socketFactory;

    public HTTPSListener(Values props)
    {
        super(props);
    }

    /** The SSL server socket, made with the stores the listener names when it starts. */
    protected ServerSocket createServerSocket(int backlog, String bind) throws IOException
    {
        Values props = getProperties();
        String keyStore = props.getNonEmptyString("keyStore");
        String alias = props.getNonEmptyString("alias");
        // Without keyStore, both the store and the key alias come from the server settings and the
        // listener's alias is not used.
        if (keyStore == null) {
            keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
            alias = Config.getProperty("watt.security.ssl.keyAlias");
        }
        try {
            // Made anew on every start, so changed store settings take effect when the listener
            // restarts; volatile so getSocketFactory on other threads sees the latest one.
            socketFactory = new JSSESecureSocketFactory(keyStore, alias, props.getNonEmptyString("trustStore"));
        } catch (ServerException e) {
            // The SSL setup failure is passed on as an IOException, keeping the cause.
            throw new IOException(e.getMessage(), e);
        }
        // A null bind address listens on all local addresses.
        ServerSocket ss = socketFactory.createServerSocket(getPort(), backlog, bind == null ? null : InetAddress.getByName(bind));
        // the dispatcher reads the request before it runs the handshake for the client's
        // certificate, and reading runs the first handshake: ask for the certificate in that one
        ((SSLServerSocket) ss).setWantClientAuth(true);
        return ss;
    }

    public boolean isSSL()
    {
        return true;
    }

    public ISocketFactory getSocketFactory()
    {
        // Null until the listener has started once.
        return socketFactory;
    }
}
