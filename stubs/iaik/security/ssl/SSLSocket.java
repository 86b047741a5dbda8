package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

/**
 * Stand-in for the SSL toolkit's socket, built on the JDK's JSSE: it wraps a JSSE
 * SSLSocket and hands every call on to it.
 */
public class SSLSocket extends javax.net.ssl.SSLSocket
{
    /**
     * Methods not overridden here, such as bind or getReceiveBufferSize, act on the unconnected
     * base socket rather than the wrapped JSSE socket, unlike the toolkit's own socket.
     */
    private final javax.net.ssl.SSLSocket s;

    public SSLSocket(javax.net.ssl.SSLSocket jsseSocket)
    {
        this.s = jsseSocket;
    }

    public String[] getSupportedCipherSuites()
    {
        return s.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites()
    {
        return s.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites)
    {
        s.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols()
    {
        return s.getSupportedProtocols();
    }

    public String[] getEnabledProtocols()
    {
        return s.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols)
    {
        s.setEnabledProtocols(protocols);
    }

    public SSLSession getSession()
    {
        return s.getSession();
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        s.addHandshakeCompletedListener(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        s.removeHandshakeCompletedListener(listener);
    }

    public void startHandshake() throws IOException
    {
        s.startHandshake();
    }

    public void setUseClientMode(boolean mode)
    {
        s.setUseClientMode(mode);
    }

    public boolean getUseClientMode()
    {
        return s.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need)
    {
        s.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth()
    {
        return s.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want)
    {
        s.setWantClientAuth(want);
    }

    public boolean getWantClientAuth()
    {
        return s.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag)
    {
        s.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation()
    {
        return s.getEnableSessionCreation();
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException
    {
        s.connect(endpoint, timeout);
    }

    public InputStream getInputStream() throws IOException
    {
        return s.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return s.getOutputStream();
    }

    public void close() throws IOException
    {
        s.close();
    }

    public boolean isClosed()
    {
        return s.isClosed();
    }

    public boolean isConnected()
    {
        return s.isConnected();
    }

    public InetAddress getInetAddress()
    {
        return s.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return s.getLocalAddress();
    }

    public int getPort()
    {
        return s.getPort();
    }

    public int getLocalPort()
    {
        return s.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return s.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress()
    {
        return s.getLocalSocketAddress();
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        s.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException
    {
        return s.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException
    {
        s.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException
    {
        return s.getTcpNoDelay();
    }

    public void setKeepAlive(boolean on) throws SocketException
    {
        s.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException
    {
        return s.getKeepAlive();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException
    {
        s.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException
    {
        return s.getSoLinger();
    }

    public void shutdownInput() throws IOException
    {
        s.shutdownInput();
    }

    public void shutdownOutput() throws IOException
    {
        s.shutdownOutput();
    }

    public String toString()
    {
        return "iaik.security.ssl.SSLSocket[" + s + "]";
    }
}
