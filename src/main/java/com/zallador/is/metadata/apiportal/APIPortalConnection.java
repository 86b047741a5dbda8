package com.zallador.is.metadata.apiportal;

import com.zallador.is.metadata.apiportal.publish.APIPortalRestClient;

/**
 * Holds the credentials and address for one API Portal tenant. The fields are mutable, because the
 * getters replace null with an empty string.
 */
public class APIPortalConnection {

  private String userName;
  private String password;
  private String tenant;
  private String host;

  /**
   * Initializes a new instance of the class.
   */
  public APIPortalConnection(String userName, String password, String tenant, String host) {

    this.userName = userName;
    this.password = password;
    this.tenant = tenant;
    this.host = host;
  }

  /**
   * Gets the value of the {@link #userName} field, or an empty string if it is not set.
   */
  public String getUserName() {

    // The lazy default stores the empty string back into the field, so later calls return the same
    // value.
    if (userName == null)
      userName = "";
    return userName;
  }

  /**
   * Gets the value of the {@link #password} field.
   */
  public String getPassword() {

    return password;
  }

  /**
   * Gets the value of the {@link #tenant} field, or an empty string if it is not set.
   */
  public String getTenant() {

    if (tenant == null)
      tenant = "";
    return tenant;
  }

  /**
   * Gets the value of the {@link #host} field, or an empty string if it is not set.
   */
  public String getHost() {

    if (host == null)
      host = "";
    return host;
  }

  /**
   * Returns true when the API Portal answers the connection test with HTTP status 200.
   */
  public boolean canCommunicate() {

    // Only exactly 200 counts as success. Other 2xx codes, redirects and errors all return false.
    int code = APIPortalRestClient.testConnection(this);
    if (code == 200)
      return true;
    return false;
  }

  /**
   * Unique key of a connection.
   */
  public String getKey() {

    // Two connections with the same host and tenant share a key even if their users differ. A
    // missing host or tenant gives an empty part, for example ":" when both are unset.
    return getHost() + ":" + getTenant();
  }
}
