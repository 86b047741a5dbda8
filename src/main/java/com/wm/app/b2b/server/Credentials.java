/*
 * Groups credentials keyed by type name, so it holds at most one per type, and adding another of
 * the same type replaces it. Checks delegate to the stored credential's equals, which treats the
 * stored value as the reference.
 */
package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;

public class Credentials
{
  Hashtable gList = null;

  public Credentials()
  {
    this.gList = new Hashtable(5);
  }

  public void add(Credential cred)
  {
    this.gList.put(cred.getTypeString(), cred);
  }

  public boolean check(Credential cred)
  {
    Credential c = (Credential)this.gList.get(cred.getTypeString());
    return (c != null) && (c.equals(cred));
  }

  public Credential get(int aType)
  {
    return (Credential)this.gList.get(Credential.getTypeString(aType));
  }

  public boolean equals(Credentials creds)
  {
    // Two sets are equal only when they have the same count and the other set accepts every
    // credential here, with the other set's entries acting as the stored side.
    if (this.gList.size() != creds.gList.size()) {
      return false;
    }
    Enumeration e = this.gList.elements();
    while (e.hasMoreElements()) {
      Credential cred = (Credential)e.nextElement();
      if (!creds.check(cred)) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{Credentials:");
    Enumeration e = this.gList.elements();
    while (e.hasMoreElements()) {
      sb.append(e.nextElement());
    }
    sb.append("}");
    return sb.toString();
  }
}
