package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * An XML schema held in the namespace: its target namespace, the domain of document types it
 * belongs to, where it came from, and its definition as loaded from node.ndf.
 */
public class NSSchema extends NSNode implements Modifiable
{
    public static final NSType TYPE = NSType.create("schema");

    protected Values definition;
    protected String targetNamespace;
    protected String schemaDomain;
    protected String originURI;
    protected boolean modifiable = true;

    public NSSchema(Namespace ns)
    {
        super(ns, null, TYPE);
    }

    /** A schema from the <code>schema</code> section of node.ndf. */
    public static NSSchema create(Namespace ns, Values v)
    {
        NSSchema s = new NSSchema(ns);
        s.setValues(v);
        return s;
    }

    public void setValues(IData v)
    {
        // A null definition becomes an empty one, so getValues and containsSimpleType can always
        // read it.
        definition = v == null ? new Values() : Values.use(v);
        targetNamespace = getString(v, "targetNamespace");
        schemaDomain = getString(v, "schemaDomain");
        originURI = getString(v, "originURI");
        // A definition without the key leaves the schema modifiable.
        modifiable = getBool(v, "modifiable", true);
        String c = getString(v, "node_comment");
        // An earlier comment is kept when the definition has none.
        if (c != null)
            comment = c;
    }

    /**
     * Definition keys go in first and the fields overwrite them. A value changed through
     * setOriginURI or setModifiable therefore wins over the loaded one.
     */
    public Values getValues()
    {
        Values v = new Values();
        if (definition != null) {
            IDataCursor c = definition.getCursor();
            while (c.next())
                v.put(c.getKey(), c.getValue());
            c.destroy();
        }
        if (targetNamespace != null)
            v.put("targetNamespace", targetNamespace);
        if (schemaDomain != null)
            v.put("schemaDomain", schemaDomain);
        if (originURI != null)
            v.put("originURI", originURI);
        // Always written, as "true" or "false".
        v.put("modifiable", String.valueOf(modifiable));
        return v;
    }

    /**
     * Whether the schema declares a simple type of this local name: its definition lists the
     * names under <code>simpleTypes</code>.
     */
    public boolean containsSimpleType(String localName)
    {
        if (localName == null || definition == null)
            return false;
        IDataCursor c = definition.getCursor();
        try {
            if (!c.first("simpleTypes"))
                return false;
            Object o = c.getValue();
            // simpleTypes may be a list of names or a record whose keys are the names. Any other
            // value gives false.
            if (o instanceof String[]) {
                String[] names = (String[]) o;
                for (int i = 0; i < names.length; i++)
                    if (localName.equals(names[i]))
                        return true;
            } else if (o instanceof IData) {
                IDataCursor t = ((IData) o).getCursor();
                boolean found = t.first(localName);
                t.destroy();
                return found;
            }
            return false;
        } finally {
            // Runs on every return path, so the cursor never stays open.
            c.destroy();
        }
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public String getSchemaDomain()
    {
        return schemaDomain;
    }

    public String getOriginURI()
    {
        return originURI;
    }

    public void setOriginURI(String uri)
    {
        originURI = uri;
    }

    public boolean isModifiable()
    {
        return modifiable;
    }

    public void setModifiable(boolean b)
    {
        modifiable = b;
    }
}
