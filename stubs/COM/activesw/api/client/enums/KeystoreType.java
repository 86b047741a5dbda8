package COM.activesw.api.client.enums;

/**
 * Stand-in for the Broker client library's KeystoreType: the kinds of client certificate store
 * a connection descriptor accepts.
 */
public enum KeystoreType {
    PKCS12,
    JKS
}
