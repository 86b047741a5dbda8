package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * A SOAP header of a web service message: its name, the document type that describes it,
 * and whether the client adds it itself rather than the WSDL declaring it.
 */
public class WSHeader
{
    private final Namespace ns;
    private final String name;
    private final String docType;
    private final boolean addedByClient;
    private final boolean required;
    private final NSRecord record;

    public WSHeader(Namespace ns, IData d)
    {
        this.ns = ns;
        name = WSData.str(d, "name");
        docType = WSData.str(d, "docType");
        // Both flags are false when their keys are absent.
        addedByClient = WSData.bool(d, "addedByClient", false);
        required = WSData.bool(d, "required", false);
        IData r = WSData.data(d, "record");
        record = r == null ? null : NSRecord.createRecord(ns, Values.use(r));
    }

    public String getName() { return name; }
    public String getDocType() { return docType; }
    public boolean isAddedByClient() { return addedByClient; }
    public boolean isRequired() { return required; }

    /** The header's document type: its own record, or the document type it names. */
    public NSRecord getNSRecord()
    {
        // An embedded record takes precedence over the named docType.
        if (record != null)
            return record;
        if (docType != null && ns != null) {
            // Looked up on every call. A name that is missing or is not a record gives null.
            NSNode n = ns.getNode(NSName.create(docType));
            if (n instanceof NSRecord)
                return (NSRecord) n;
        }
        return null;
    }

    public IData getAsData()
    {
        IData d = com.wm.data.IDataFactory.create();
        WSData.put(d, "name", name);
        WSData.put(d, "docType", docType);
        // Written as "true"/"false" strings, which the constructor reads back through WSData.bool.
        WSData.put(d, "addedByClient", String.valueOf(addedByClient));
        WSData.put(d, "required", String.valueOf(required));
        if (record != null)
            WSData.put(d, "record", record.getValues());
        return d;
    }
}
