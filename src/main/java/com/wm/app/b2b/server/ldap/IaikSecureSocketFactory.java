/*
 * Serves sockets through the javax.net SocketFactory interface by handing each request to one
 * shared IaikSecureSocket provider. The single instance is built when the class loads and is
 * returned by getDefault.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class IaikSecureSocketFactory extends SocketFactory {

  private static IaikSecureSocketFactory gSingleton = new IaikSecureSocketFactory();

  private IaikSecureSocket clientSockProv = null;

  /**
   * Setup runs before the random generator is set, and both finish before any socket is created.
   */
  protected IaikSecureSocketFactory() {
    clientSockProv = new IaikSecureSocket();
    clientSockProv.setup();
    clientSockProv.setRandomGenerator(clientSockProv.newRandomGenerator());
  }  

  /**
   * An empty Values is passed as the option set for each connection.
   */
  public Socket createSocket(InetAddress h, int p) throws IOException {
    return clientSockProv.createSocket(h, p, new Values());
  }
  
  public Socket createSocket(InetAddress h1, int p1, InetAddress h2, int p2) throws IOException {
    return clientSockProv.createSocket(h1, p1, h2, p2, new Values());
  }
  
  /**
   * This variant calls newSocket and passes no Values, unlike the other three.
   */
  public Socket createSocket(String s, int p) throws IOException {
     return clientSockProv.newSocket(s, p);
  }

  public Socket createSocket(String h1, int p1, InetAddress h2, int p2) throws IOException {
    return clientSockProv.createSocket(h1, p1, h2, p2, new Values());
  }
    
  public static SocketFactory getDefault() {
    return gSingleton;
  }
    
}
