package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A field reference: a field whose definition is the field node it names.
 */
public class NSFieldRef extends NSField
{
    protected NSName targetName;

    public NSFieldRef(Namespace ns)
    {
        super(ns);
        type = FIELD_FIELDREF;
    }

    public void setValues(IData v)
    {
        super.setValues(v);
        // Set again after super.setValues so this node stays a field reference whatever the values
        // read.
        type = FIELD_FIELDREF;
        String t = getString(v, "field_ref");
        // A definition without "field_ref" clears the target to null.
        targetName = t == null ? null : NSName.create(t);
    }

    public Values getValues()
    {
        Values v = super.getValues();
        // A null target leaves the key out, so reading these values back gives null again.
        if (targetName != null)
            v.put("field_ref", targetName.getFullName());
        return v;
    }

    public NSName getTargetName()
    {
        return targetName;
    }

    public void setTargetName(NSName name)
    {
        targetName = name;
    }

    /** The field node this reference names; null when it is not in the namespace. */
    public NSField getTarget()
    {
        if (targetName == null || ns == null)
            return null;
        NSNode n = ns.getNode(targetName);
        // A node of another type under that name counts as not found.
        return n instanceof NSField ? (NSField) n : null;
    }
}
