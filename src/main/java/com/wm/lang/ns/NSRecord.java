package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A document type (record): a field of type record holding an ordered list of fields. As a
 * node of the namespace it is a document type or a signature; nested in another record it is
 * a document field. A publishable document type carries an EventDescription.
 */
public class NSRecord extends NSField implements Modifiable
{
    public static final NSType TYPE = NSType.create("record");

    /** Content models of a record made from a schema. */
    public static final int MODEL_UNORDERED = 0;
    /**
     * The model is stored as model_type; the default MODEL_UNORDERED is not written.
     */
    public static final int MODEL_SEQUENCE = 1;
    public static final int MODEL_CHOICE = 2;
    public static final int MODEL_ALL = 3;
    public static final int MODEL_MIXED_SEQUENCE = 4;
    public static final int MODEL_SIMPLE = 5;
    public static final int MODEL_MIXED = 6;

    protected final List<NSField> fields = new ArrayList<NSField>();
    protected boolean closed;
    protected boolean modifiable = true;
    protected boolean isAbstract;
    protected boolean mixedText;
    protected boolean schemaRegistered;
    protected boolean clientValidation;
    protected boolean useProtoBuf;
    protected boolean disableProtoBuf;
    protected int model = MODEL_UNORDERED;
    protected String originURI;
    protected IData hints;
    protected EventDescription eventDescription;
    protected byte[] protoBufDescriptor;
    /**
     * Transient and not part of getValues, so deepClone does not carry it over.
     */
    protected transient Object cachedDESEvent;

    public NSRecord(Namespace ns)
    {
        super(ns);
        nodeType = TYPE;
        type = FIELD_RECORD;
    }

    public NSRecord(Namespace ns, String name, int dim)
    {
        super(ns, name, FIELD_RECORD, dim);
        nodeType = TYPE;
    }

    /**
     * A record from its definition (the <code>record</code> section of node.ndf).
     */
    public static NSRecord createRecord(Namespace ns, Values v)
    {
        if (v == null)
            return null;
        // When createField gives some other kind of field, the same values are read into a plain
        // record instead.
        NSField f = createField(ns, v);
        if (f instanceof NSRecord)
            return (NSRecord) f;
        NSRecord r = new NSRecord(ns);
        r.setValues(v);
        return r;
    }

    public void setValues(IData v)
    {
        super.setValues(v);
        // A reference keeps FIELD_RECREF; any other field becomes a record, whatever its
        // field_type said.
        if (type != FIELD_RECREF)
            type = FIELD_RECORD;
        closed = getBool(v, "rec_closed", false);
        // Defaults to true, so getValues writes the key only when it is false.
        modifiable = getBool(v, "modifiable", true);
        isAbstract = getBool(v, "is_abstract", false);
        mixedText = getBool(v, "is_mixed", false);
        schemaRegistered = getBool(v, "schema_registered", false);
        clientValidation = getBool(v, "client_validation", false);
        useProtoBuf = getBool(v, "use_protobuf", false);
        disableProtoBuf = getBool(v, "disable_protobuf", false);
        model = getInt(v, "model_type", MODEL_UNORDERED);
        originURI = getString(v, "originURI");
        // The fields are cleared before they are read. hints and eventDescription are replaced
        // only when present, so a definition without them keeps the old values.
        fields.clear();
        IDataCursor c = v.getCursor();
        try {
            if (c.first("hints") && c.getValue() instanceof IData)
                hints = (IData) c.getValue();
            if (c.first("eventDescription") && c.getValue() instanceof IData)
                eventDescription = EventDescription.create((IData) c.getValue());
            if (c.first("rec_fields")) {
                Object o = c.getValue();
                if (o instanceof IData[]) {
                    IData[] defs = (IData[]) o;
                    for (int i = 0; i < defs.length; i++) {
                        // Null entries are skipped; a null from createField is also ignored by
                        // addField.
                        if (defs[i] == null)
                            continue;
                        NSField f = createField(ns, Values.use(defs[i]));
                        addField(f);
                    }
                }
            }
        } finally {
            c.destroy();
        }
    }

    public Values getValues()
    {
        Values v = super.getValues();
        // node_type is set to record for a document type itself and for a record with no parent.
        if (nodeType == TYPE || parent == null)
            v.put("node_type", TYPE.getValue());
        // rec_closed is always written; the other flags are written only when they differ from
        // their defaults.
        v.put("rec_closed", String.valueOf(closed));
        if (!modifiable)
            v.put("modifiable", "false");
        if (isAbstract)
            v.put("is_abstract", "true");
        if (mixedText)
            v.put("is_mixed", "true");
        if (schemaRegistered)
            v.put("schema_registered", "true");
        if (clientValidation)
            v.put("client_validation", "true");
        if (useProtoBuf)
            v.put("use_protobuf", "true");
        if (disableProtoBuf)
            v.put("disable_protobuf", "true");
        if (model != MODEL_UNORDERED)
            v.put("model_type", Integer.toString(model));
        if (originURI != null)
            v.put("originURI", originURI);
        if (hints != null)
            v.put("hints", hints);
        if (eventDescription != null)
            v.put("eventDescription", eventDescription.getAsData());
        // A reference writes no rec_fields, because its fields are those of its target.
        if (type != FIELD_RECREF) {
            IData[] defs = new IData[fields.size()];
            for (int i = 0; i < defs.length; i++)
                defs[i] = fields.get(i).getValues();
            v.put("rec_fields", defs);
        }
        return v;
    }

    public synchronized void addField(NSField f)
    {
        if (f == null)
            return;
        // The field is re-parented but not removed from any earlier parent. Its namespace is set
        // only when it has none.
        f.setParent(this);
        if (f.getNamespace() == null)
            f.setNamespace(ns);
        fields.add(f);
    }

    /** Adds a field of the given type and dimension and returns it. */
    public synchronized NSField addField(String name, int type, int dim)
    {
        NSField f;
        if (type == FIELD_RECORD)
            f = new NSRecord(ns, name, dim);
        else
            f = new NSField(ns, name, type, dim);
        addField(f);
        return f;
    }

    public synchronized void removeField(int i)
    {
        if (i >= 0 && i < fields.size()) {
            NSField f = fields.remove(i);
            // The parent is cleared only if the field still points to this record.
            if (f.getParentRecord() == this)
                f.setParent(null);
        }
    }

    public synchronized NSField getField(int i)
    {
        return (i >= 0 && i < fields.size()) ? fields.get(i) : null;
    }

    /**
     * The i-th field that stands for content: fields named "*body" or "@..." (attributes)
     * are passed over.
     */
    public synchronized NSField getActualField(int i)
    {
        int n = 0;
        for (NSField f : fields) {
            String nm = f.getName();
            // With fields "@id", "*body", "a", "b", index 0 gives "a" and index 1 gives "b".
            if (nm != null && (nm.startsWith("@") || nm.equals("*body")))
                continue;
            if (n++ == i)
                return f;
        }
        return null;
    }

    public synchronized int getFieldCount()
    {
        return fields.size();
    }

    public synchronized NSField getFieldByName(String name)
    {
        if (name == null)
            return null;
        for (NSField f : fields)
            if (name.equals(f.getName()))
                return f;
        return null;
    }

    public synchronized NSField[] getFields()
    {
        // Returns a new array, so changes to it leave the record unchanged.
        return fields.toArray(new NSField[fields.size()]);
    }

    public NSField[] getFieldNodes()
    {
        return getFields();
    }

    /** The element fields of this record by partial name (attributes left out). */
    public synchronized HashMap<String, NSField> getLocalElements()
    {
        HashMap<String, NSField> m = new HashMap<String, NSField>();
        for (NSField f : fields) {
            String nm = f.getName();
            if (nm == null || nm.startsWith("@"))
                continue;
            // Keyed by partial name; of two fields with the same partial name, the later one wins.
            m.put(f.getPartialName(), f);
        }
        return m;
    }

    /**
     * A copy of this record and, recursively, of all its fields.
     */
    public NSRecord deepClone()
    {
        // The copy is built from getValues, so only what is written there is copied. The name,
        // package and node type are then set directly.
        NSField f = createField(ns, getValues());
        NSRecord r = f instanceof NSRecord ? (NSRecord) f : new NSRecord(ns);
        r.nsName = nsName;
        r.pkg = pkg;
        r.nodeType = nodeType;
        return r;
    }

    /** A deep copy (see deepClone). */
    public Object clone()
    {
        return deepClone();
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    public boolean isModifiable()
    {
        return modifiable;
    }

    public void setModifiable(boolean modifiable)
    {
        this.modifiable = modifiable;
    }

    public String getOriginURI()
    {
        return originURI;
    }

    public void setOriginURI(String uri)
    {
        originURI = uri;
    }

    public boolean isAbstract()
    {
        return isAbstract;
    }

    public boolean isMixedText()
    {
        return mixedText;
    }

    public boolean isSchemaRegistered()
    {
        return schemaRegistered;
    }

    public boolean isClientValidation()
    {
        return clientValidation;
    }

    public boolean isUseProtoBuf()
    {
        return useProtoBuf;
    }

    public boolean isDisableProtoBuf()
    {
        return disableProtoBuf;
    }

    /** A publishable document type that is encoded as protocol buffers. */
    public boolean isProtobuf()
    {
        // disable_protobuf wins over use_protobuf.
        return useProtoBuf && !disableProtoBuf;
    }

    public byte[] getProtoBufDescriptorBytes()
    {
        return protoBufDescriptor;
    }

    public int modelType()
    {
        return model;
    }

    public IData getHints()
    {
        return hints;
    }

    public EventDescription getEventDescription()
    {
        return eventDescription;
    }

    public void setEventDescription(EventDescription ed)
    {
        eventDescription = ed;
    }

    /** A document type is publishable when it has an event description. */
    public boolean isPublishable()
    {
        return eventDescription != null;
    }

    public Object getCachedDESEvent()
    {
        return cachedDESEvent;
    }

    public void setCachedDESEvent(Object event)
    {
        cachedDESEvent = event;
    }

    /**
     * True when a record reference somewhere below points back to a record that encloses it.
     */
    public boolean isRecursive()
    {
        // seen holds the names on the path from this record down. Names are removed on the way
        // back up, so two sibling references to the same type do not count as recursion.
        return isRecursive(this, new ArrayList<NSName>());
    }

    private static boolean isRecursive(NSRecord r, List<NSName> seen)
    {
        NSName n = r.getNSName();
        if (r instanceof NSRecordRef)
            n = ((NSRecordRef) r).getTargetName();
        if (n != null) {
            if (seen.contains(n))
                return true;
            seen.add(n);
        }
        NSRecord body = r;
        if (r instanceof NSRecordRef) {
            body = ((NSRecordRef) r).getNSRecord();
            // A reference whose target cannot be found counts as not recursive.
            if (body == null) {
                if (n != null)
                    seen.remove(n);
                return false;
            }
        }
        NSField[] fs = body.getFields();
        for (int i = 0; i < fs.length; i++)
            if (fs[i] instanceof NSRecord && isRecursive((NSRecord) fs[i], seen))
                return true;
        if (n != null)
            seen.remove(n);
        return false;
    }

    /**
     * Registers a publishable document type with the event type registry, so that its broker
     * event type name resolves to it.
     */
    public void register()
    {
        // Only publishable document types are registered. unregister is called whatever the state
        // and always returns true.
        if (eventDescription != null)
            EventTypeRegistry.current().register(this);
    }

    public boolean unregister()
    {
        EventTypeRegistry.current().unregister(this);
        return true;
    }
}
