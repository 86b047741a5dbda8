package COM.activesw.api.client;

import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

/**
 * Stand-in for the Broker client library's BrokerConnectionDescriptor: connection settings for a
 * client. The in-process broker keeps them on the client; the shared event ordering is reported
 * back through BrokerClientInfo.
 */
public class BrokerConnectionDescriptor {

    boolean priorityOrdering;
    boolean automaticReconnect;
    boolean forcedReconnect;
    boolean connectionShare = true;
    int connectionShareLimit = -1;
    boolean stateShare;
    String sharedEventOrdering = "None";
    String user;
    String password;
    String certFile;
    String trustStore;
    KeystoreType keystoreType;
    TruststoreType truststoreType;
    String certPassword;
    boolean sslEncrypted;
    boolean redeliveryCountEnabled;
    boolean automaticRedeliveryCount;
    int keepAliveDuration;
    int keepAliveMaxMissed;
    int keepAliveRetries;

    public BrokerConnectionDescriptor() {
    }

    public void setPriorityOrdering(boolean b) {
        priorityOrdering = b;
    }

    public void setAutomaticReconnect(boolean b) {
        automaticReconnect = b;
    }

    public void setForcedReconnect(boolean b) {
        forcedReconnect = b;
    }

    public void setConnectionShare(boolean b) {
        connectionShare = b;
    }

    public void setConnectionShareLimit(int limit) {
        connectionShare = limit != 0;
        connectionShareLimit = limit;
    }

    public void setStateShare(boolean b) {
        stateShare = b;
    }

    /** Accepts "None" or "Publisher" (any case). */
    public void setSharedEventOrdering(String ordering) throws BrokerException {
        if (!"None".equalsIgnoreCase(ordering) && !"Publisher".equalsIgnoreCase(ordering)) {
            throw new BrokerException("Invalid shared event ordering: " + ordering);
        }
        sharedEventOrdering = ordering;
    }

    public void setAuthInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setSSLCertificate(String certFile, String trustStore, KeystoreType keystoreType,
                                  TruststoreType truststoreType, String password) {
        this.certFile = certFile;
        this.trustStore = trustStore;
        this.keystoreType = keystoreType;
        this.truststoreType = truststoreType;
        this.certPassword = password;
    }

    public void setSSLEncrypted(boolean b) {
        sslEncrypted = b;
    }

    public void setRedeliveryCountEnabled(boolean b) {
        redeliveryCountEnabled = b;
    }

    public void setAutomaticRedeliveryCount(boolean b) {
        automaticRedeliveryCount = b;
    }

    /** Durations must be positive and the retry count at least 1. */
    public void setKeepAlive(int duration, int maxMissed, int retries) throws BrokerException {
        if (duration <= 0 || maxMissed <= 0 || retries < 1) {
            throw new BrokerException("Invalid keep-alive settings");
        }
        keepAliveDuration = duration;
        keepAliveMaxMissed = maxMissed;
        keepAliveRetries = retries;
    }
}
