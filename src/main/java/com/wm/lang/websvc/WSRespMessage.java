package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;

/**
 * The response message of a web service operation: body, headers and the faults it may carry.
 */
public class WSRespMessage extends WSReqMessage
{
    private final WSFault[] faults;

    public WSRespMessage(Namespace ns, IData d)
    {
        super(ns, d);
        // Faults is never null; it is an empty array when the data lists none.
        IData[] fs = WSData.datas(d, "faults");
        faults = new WSFault[fs.length];
        for (int i = 0; i < fs.length; i++)
            faults[i] = new WSFault(ns, fs[i]);
    }

    public WSFault[] getFaults()
    {
        return faults;
    }

    public IData getAsData()
    {
        // Body and headers come from the superclass; faults are added to the same data.
        IData d = super.getAsData();
        IData[] fs = new IData[faults.length];
        for (int i = 0; i < fs.length; i++)
            fs[i] = faults[i].getAsData();
        WSData.put(d, "faults", fs);
        return d;
    }
}
