package iaik.asn1.structures;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import iaik.asn1.ObjectID;

/**
 * Stand-in for the crypto toolkit's X.500 distinguished name, read from the JDK's
 * X500Principal.
 */
public class Name implements Principal
{
    private static final Map<String, String> KEYWORDS = new HashMap<String, String>();

    static {
        KEYWORDS.put("2.5.4.3", "CN");
        KEYWORDS.put("2.5.4.6", "C");
        KEYWORDS.put("2.5.4.7", "L");
        KEYWORDS.put("2.5.4.8", "ST");
        KEYWORDS.put("2.5.4.9", "STREET");
        KEYWORDS.put("2.5.4.10", "O");
        KEYWORDS.put("2.5.4.11", "OU");
        KEYWORDS.put("0.9.2342.19200300.100.1.25", "DC");
        KEYWORDS.put("0.9.2342.19200300.100.1.1", "UID");
    }

    private final X500Principal principal;
    private final List<Rdn> rdns;

    public Name(X500Principal principal)
    {
        this.principal = principal;
        try {
            this.rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException("Not a distinguished name: " + principal, e);
        }
    }

    /**
     * @return the value of the first attribute of that type, in certificate order, or null
     */
    public String getRDN(ObjectID type)
    {
        String keyword = KEYWORDS.get(type.getID());
        for (Rdn rdn : rdns) {
            String t = rdn.getType();
            if (t.equalsIgnoreCase(type.getID()) || t.equalsIgnoreCase("OID." + type.getID())
                    || (keyword != null && t.equalsIgnoreCase(keyword))) {
                Object v = rdn.getValue();
                return v instanceof byte[] ? derString((byte[]) v) : String.valueOf(v);
            }
        }
        return null;
    }

    /** The content of a DER string (any string tag) as text. */
    private static String derString(byte[] der)
    {
        if (der.length < 2) {
            return new String(der, StandardCharsets.UTF_8);
        }
        int len = der[1] & 0xff;
        int off = 2;
        if ((len & 0x80) != 0) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n && off < der.length; i++) {
                len = (len << 8) | (der[off++] & 0xff);
            }
        }
        len = Math.min(len, der.length - off);
        if ((der[0] & 0xff) == 0x1e) {
            return new String(der, off, len, StandardCharsets.UTF_16BE);
        }
        return new String(der, off, len, (der[0] & 0xff) == 0x0c ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    public String getName()
    {
        return principal.getName(X500Principal.RFC2253);
    }

    public boolean equals(Object o)
    {
        return o instanceof Name && principal.equals(((Name) o).principal);
    }

    public int hashCode()
    {
        return principal.hashCode();
    }

    public String toString()
    {
        return principal.getName(X500Principal.RFC2253);
    }
}
