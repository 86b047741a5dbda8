package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nSessionAttributes: the realm address (a comma
 * separated list, of which the in-process realm uses the first), reconnect attempts, a session
 * name and the SSL stores.
 */
public class nSessionAttributes {

    private final String realmDetails;
    private final long reconnectAttempts;
    private String name;
    private String keystore;
    private String keystorePassword;
    private String keyAlias;
    private String truststore;
    private String truststorePassword;

    public nSessionAttributes(String realmDetails) throws nIllegalArgumentException {
        this(realmDetails, -1L);
    }

    public nSessionAttributes(String realmDetails, long reconnectAttempts) throws nIllegalArgumentException {
        if (realmDetails == null || realmDetails.trim().length() == 0) {
            throw new nIllegalArgumentException("A realm address is required");
        }
        this.realmDetails = realmDetails;
        this.reconnectAttempts = reconnectAttempts;
    }

    public String getRealmDetails() {
        return realmDetails;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setKeystore(String location, String password, String alias) {
        this.keystore = location;
        this.keystorePassword = password;
        this.keyAlias = alias;
    }

    public void setTruststore(String location, String password) {
        this.truststore = location;
        this.truststorePassword = password;
    }
}
