/*
 * Holds one credential, made of a type code and a value, and checks candidate values against it. A
 * password stored with a crypt prefix is compared by encrypting the candidate with the stored
 * salt. Other passwords and other types are compared directly.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.util.UnixCrypt;

public class Credential
{
  public static final int UNKNOWN = 0;
  public static final int PASSWORD = 1;
  public static final int CERTIFICATE = 2;
  static String CRYPT = "{crypt}";
  static String CRYPT_CAPS = "{CRYPT}";

  public static String HASH = "{sha1}";

  static String[] credTypes = { "unknown", 
    "password", 
    "certificate" };

  /**
   * setType keeps this at 0, 1 or 2, so it can index credTypes.
   */
  private int gType = 0;
  private Object gValue = null;

  public Credential()
  {
  }

  public Credential(int type, Object cred) {
    setType(type);
    this.gValue = cred;
  }

  public void setType(int credType)
  {
    if (credType == PASSWORD)
      this.gType = PASSWORD;
    else if (credType == CERTIFICATE)
      this.gType = CERTIFICATE;
    else
      this.gType = UNKNOWN;
  }

  public int getType()
  {
    return this.gType;
  }

  public String getTypeString()
  {
    return credTypes[this.gType];
  }

  public static String getTypeString(int type) {
    // Unlike setType, this does no clamping, so the argument must be 0, 1 or 2.
    return credTypes[type];
  }

  public void setValue(Object cred)
  {
    this.gValue = cred;
  }

  public Object getValue()
  {
    return this.gValue;
  }

  public boolean equals(Credential other)
  {
    if ((this.gType == PASSWORD) && (other.gType == PASSWORD)) {
      // For two passwords, this credential is the stored side and the other's value is the
      // candidate. So a crypted stored value matches its plain-text password, but not the reverse.
      return check((String)other.gValue);
    }
    return (this.gType == other.gType) && (check(other.gValue));
  }

  public boolean check(String pass)
  {
    if (this.gType != PASSWORD) {
      return false;
    }
    String realPass = (String)this.gValue;
    String test;
    // Both prefixes are seven characters. After stripping, the first two characters are the salt;
    // the candidate is encrypted with that salt and compared with the whole remaining text.
    if ((realPass != null) && ((realPass.startsWith(CRYPT)) || (realPass.startsWith(CRYPT_CAPS)))) {
      realPass = realPass.substring(CRYPT.length());
      String salt;
      test = UnixCrypt.crypt(salt = realPass.substring(0, 2), pass);
    }
    else
    {
      test = pass;
    }

    // A null stored password matches only a null or empty candidate.
    return ((realPass == null) && ((test == null) || (test.length() == 0))) || (realPass.equals(test));
  }

  public boolean check(Object value)
  {
    return this.gValue.equals(value);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    sb.append(credTypes[this.gType]);
    sb.append(" : ");
    if (this.gValue != null)
      sb.append(this.gValue.toString());
    else {
      sb.append("<null>");
    }
    sb.append("]");
    return sb.toString();
  }
}
