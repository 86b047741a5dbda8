package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A document reference: a record field whose content is the document type it names. The
 * fields are those of the target, looked up in the namespace when asked for.
 */
public class NSRecordRef extends NSRecord
{
    protected NSName targetName;
    protected transient NSRecord target;

    public NSRecordRef(Namespace ns)
    {
        super(ns);
        // Set after super, because the NSRecord constructor sets FIELD_RECORD.
        type = FIELD_RECREF;
    }

    public NSRecordRef(Namespace ns, String name, NSRecord target, int dim)
    {
        super(ns, name, dim);
        type = FIELD_RECREF;
        this.target = target;
        this.targetName = target == null ? null : target.getNSName();
    }

    public NSRecordRef(Namespace ns, String name, NSName targetName, int dim)
    {
        super(ns, name, dim);
        type = FIELD_RECREF;
        this.targetName = targetName;
    }

    public void setValues(IData v)
    {
        super.setValues(v);
        // Set again after super.setValues, and the held target is dropped, so later lookups go
        // through the namespace by name.
        type = FIELD_RECREF;
        String t = getString(v, "rec_ref");
        targetName = t == null ? null : NSName.create(t);
        target = null;
    }

    public Values getValues()
    {
        Values v = super.getValues();
        // field_type always names the reference type, whatever the record part wrote.
        v.put("field_type", typeToString(FIELD_RECREF));
        if (targetName != null)
            v.put("rec_ref", targetName.getFullName());
        return v;
    }

    public NSName getTargetName()
    {
        return targetName;
    }

    public void setTargetName(NSName name)
    {
        targetName = name;
        target = null;
    }

    /**
     * The document type this reference names, from the namespace; null when it is not there.
     */
    public NSRecord getNSRecord()
    {
        // The namespace lookup wins over the held target. The held target is used only without a
        // namespace or when the name does not resolve to a record.
        if (targetName != null && ns != null) {
            NSNode n = ns.getNode(targetName);
            if (n instanceof NSRecord)
                return (NSRecord) n;
        }
        return target;
    }

    public boolean targetExists()
    {
        return getNSRecord() != null;
    }

    public NSField[] getFields()
    {
        NSRecord r = getNSRecord();
        // Without a target there are no fields: an empty array, a count of 0, and null by name or
        // index.
        return r == null ? new NSField[0] : r.getFields();
    }

    public NSField getFieldByName(String name)
    {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getFieldByName(name);
    }

    public int getFieldCount()
    {
        NSRecord r = getNSRecord();
        return r == null ? 0 : r.getFieldCount();
    }

    public NSField getField(int i)
    {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getField(i);
    }

    public NSRecord deepClone()
    {
        NSRecordRef r = new NSRecordRef(ns, name, targetName, dim);
        r.setValues(getValues());
        // The copy shares the same target object.
        r.target = target;
        return r;
    }
}
