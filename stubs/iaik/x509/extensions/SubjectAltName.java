package iaik.x509.extensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/**
 * Stand-in for the crypto toolkit's subject alternative name extension, with the
 * names as the JDK reads them (X509Certificate.getSubjectAlternativeNames).
 */
public class SubjectAltName extends V3Extension
{
    public static final ObjectID oid = new ObjectID("2.5.29.17");

    private static final String[] TYPES = {
        "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName", "ediPartyName",
        "uniformResourceIdentifier", "iPAddress", "registeredID"
    };

    private final List<String> names = new ArrayList<String>();

    public SubjectAltName(boolean critical, byte[] value, Collection<List<?>> altNames)
    {
        super(oid, critical, value);
        if (altNames != null) {
            for (List<?> n : altNames) {
                int type = ((Integer) n.get(0)).intValue();
                Object v = n.get(1);
                String text = v instanceof byte[] ? "#" + ((byte[]) v).length + " bytes" : String.valueOf(v);
                // The names are kept only as text; IAIK's class gives them as GeneralNames
                // (getGeneralNames), which this stub lacks.
                names.add((type >= 0 && type < TYPES.length ? TYPES[type] : String.valueOf(type)) + ": " + text);
            }
        }
    }

    public String toString()
    {
        return String.join(", ", names);
    }
}
