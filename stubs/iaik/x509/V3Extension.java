package iaik.x509;

import iaik.asn1.ObjectID;

/**
 * Stand-in for the crypto toolkit's X.509 v3 certificate extension: its object
 * identifier, criticality and DER-encoded value.
 */
public class V3Extension
{
    private final ObjectID oid;
    private final boolean critical;
    private final byte[] value;

    public V3Extension(ObjectID oid, boolean critical, byte[] value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value == null ? new byte[0] : value.clone();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(oid.getID()).append(critical ? " (critical): " : ": ");
        for (byte b : value) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
