package COM.activesw.api.client.enums;

/**
 * Stand-in for the Broker client library's TruststoreType: the kinds of trust store a
 * connection descriptor accepts.
 */
public enum TruststoreType {
    JKS,
    PKCS12
}
