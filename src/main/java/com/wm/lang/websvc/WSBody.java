package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * The body of a web service message: the document type of its content.
 */
public class WSBody
{
    /**
     * Null when the IData has no "record" entry. getAsData then writes an empty IData.
     */
    private final NSRecord record;

    public WSBody(Namespace ns, IData d)
    {
        IData r = WSData.data(d, "record");
        record = r == null ? null : NSRecord.createRecord(ns, Values.use(r));
    }

    public NSRecord getNSRecord()
    {
        return record;
    }

    public IData getAsData()
    {
        IData d = com.wm.data.IDataFactory.create();
        if (record != null)
            WSData.put(d, "record", record.getValues());
        return d;
    }
}
