package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;

/**
 * The request message of a web service operation: its body and headers.
 */
public class WSReqMessage
{
    protected final WSBody body;
    protected final WSHeader[] headers;

    public WSReqMessage(Namespace ns, IData d)
    {
        IData b = WSData.data(d, "body");
        body = b == null ? null : new WSBody(ns, b);
        IData[] hs = WSData.datas(d, "headers");
        // Headers is never null; it is an empty array when the data has none.
        headers = new WSHeader[hs.length];
        for (int i = 0; i < hs.length; i++)
            headers[i] = new WSHeader(ns, hs[i]);
    }

    public WSBody getWSBody()
    {
        return body;
    }

    public WSHeader[] getWSHeaders()
    {
        return headers;
    }

    public IData getAsData()
    {
        IData d = com.wm.data.IDataFactory.create();
        if (body != null)
            WSData.put(d, "body", body.getAsData());
        // Written even when empty, so the key is always present.
        IData[] hs = new IData[headers.length];
        for (int i = 0; i < hs.length; i++)
            hs[i] = headers[i].getAsData();
        WSData.put(d, "headers", hs);
        return d;
    }
}
