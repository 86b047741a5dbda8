package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * A fault an operation may return: its name and the document type of its detail.
 */
public class WSFault
{
    private final String name;
    private final NSRecord record;

    public WSFault(Namespace ns, IData d)
    {
        name = WSData.str(d, "name");
        IData r = WSData.data(d, "record");
        // A record is built in namespace ns only when the data holds one.
        record = r == null ? null : NSRecord.createRecord(ns, Values.use(r));
    }

    public String getName() { return name; }
    public NSRecord getNSRecord() { return record; }

    public IData getAsData()
    {
        IData d = com.wm.data.IDataFactory.create();
        WSData.put(d, "name", name);
        // Left out when absent, so reading the data back gives a null record again.
        if (record != null)
            WSData.put(d, "record", record.getValues());
        return d;
    }
}
