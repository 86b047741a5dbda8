/*
 * Records a cluster member's address, port and count of used seats together with the time it was
 * last touched. age() gives the milliseconds since construction or since the latest touch().
 */
package com.wm.app.b2b.server;

import com.zallador.net.IPAddressUtil;

import java.net.InetAddress;

/**
 * Tracks a host in a server cluster.
 **/
public class ClusterHost 
{
  private InetAddress host;
  private int port;
  private int usedSeats;
  private long lastTouch;
  
  // construction
  public ClusterHost(InetAddress host, int port, int used)
  {
    this.host = host;
    this.port = port;
    this.usedSeats = used;

    // Touching here makes age() start near zero for a new host.
    touch();
  }
  
  // accessors 
  public String getHostName()
  {
    // A null host gives "???" instead of a lookup.
    return (host!=null ? host.getHostName() : "???");
  }
  public InetAddress getHost()       { return host; }
  public int getPort()               { return port; }
  public int getUsedSeats()          { return usedSeats; }
  public void setUsedSeats(int val)  { usedSeats = val; }
  public String getKey()
  {
    return null;
  }
  
  public void touch()
  {
    lastTouch = System.currentTimeMillis();
  }
  
  public long age()
  {
    return System.currentTimeMillis() - lastTouch;
  }
  
  public String toString()
  {
    // Wraps the combined host-and-port string and the seat count between percent signs.
    return "%" + IPAddressUtil.concatHostAndPortString(host.toString(), port) + ":" + usedSeats + "%";
  }
  
}
