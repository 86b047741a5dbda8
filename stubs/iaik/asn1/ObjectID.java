package iaik.asn1;

import java.io.Serializable;

/**
 * Stand-in for the crypto toolkit's ASN.1 object identifier, in dotted form.
 */
public class ObjectID implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Unlike the toolkit, this stub defines only commonName.
     */
    public static final ObjectID commonName = new ObjectID("2.5.4.3");

    private final String id;

    public ObjectID(String id)
    {
        if (id == null || !id.matches("[0-9]+(\\.[0-9]+)+")) {
            throw new IllegalArgumentException("Not an object identifier: " + id);
        }
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectID && id.equals(((ObjectID) o).id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return id;
    }
}
