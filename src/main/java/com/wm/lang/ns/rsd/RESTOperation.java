package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An operation of a REST resource: the HTTP method, the service that handles it, its
 * parameters, the media types it takes and gives, and its responses.
 */
public class RESTOperation
{
    private final RESTOperationType operationType;
    private final String nsName;
    private String description;
    private List<String> consumes = new ArrayList<String>();
    private List<String> produces = new ArrayList<String>();
    /**
     * Insertion order is kept, so getAsData writes parameters and responses in the order they were
     * added.
     */
    private final Map<String, RESTParam> parameters = new LinkedHashMap<String, RESTParam>();
    private final Map<String, RESTResponse> responses = new LinkedHashMap<String, RESTResponse>();
    private RESTParam responseParam;

    public RESTOperation(RESTOperationType type, String nsName)
    {
        this.operationType = type;
        this.nsName = nsName;
    }

    public static RESTOperation create(IData d)
    {
        // The data must not be null, and its operationType must exactly match a RESTOperationType
        // constant name, or valueOf throws.
        IDataCursor c = d.getCursor();
        RESTOperation o = new RESTOperation(RESTOperationType.valueOf(IDataUtil.getString(c, "operationType")),
            IDataUtil.getString(c, "nsName"));
        o.description = IDataUtil.getString(c, "description");
        o.consumes = RSDUtil.strings(c, "consumes");
        o.produces = RSDUtil.strings(c, "produces");
        for (IData p : RSDUtil.datas(c, "parameters"))
            o.addParameter(RESTParam.create(p));
        for (IData r : RSDUtil.datas(c, "responses"))
            o.addResponse(RESTResponse.create(r));
        IData rp = IDataUtil.getIData(c, "responseParam");
        // The response parameter is optional; it is written only when set, so an absent one stays
        // absent.
        if (rp != null)
            o.responseParam = RESTParam.create(rp);
        c.destroy();
        return o;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Written by name() so that create's valueOf reads it back.
        c.insertAfter("operationType", operationType.name());
        c.insertAfter("nsName", nsName);
        c.insertAfter("description", description);
        c.insertAfter("consumes", RSDUtil.array(consumes));
        c.insertAfter("produces", RSDUtil.array(produces));
        List<IData> ps = new ArrayList<IData>();
        for (RESTParam p : parameters.values())
            ps.add(p.getAsData());
        // With no parameters or responses an empty array is still written.
        c.insertAfter("parameters", ps.toArray(new IData[ps.size()]));
        List<IData> rs = new ArrayList<IData>();
        for (RESTResponse r : responses.values())
            rs.add(r.getAsData());
        c.insertAfter("responses", rs.toArray(new IData[rs.size()]));
        if (responseParam != null)
            c.insertAfter("responseParam", responseParam.getAsData());
        c.destroy();
        return d;
    }

    public RESTOperationType getOperationType()
    {
        return operationType;
    }

    public String getNsName()
    {
        return nsName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String d)
    {
        description = d;
    }

    public List<String> getConsumes()
    {
        return consumes;
    }

    public List<String> getProduces()
    {
        return produces;
    }

    public Map<String, RESTParam> getParameters()
    {
        return parameters;
    }

    public void addParameter(RESTParam p)
    {
        // Keyed by name: a second parameter with the same name replaces the first and keeps its
        // place in the order.
        parameters.put(p.getName(), p);
    }

    public Map<String, RESTResponse> getResponses()
    {
        return responses;
    }

    public void addResponse(RESTResponse r)
    {
        // Keyed by status code: a second response for the same code replaces the first and keeps
        // its place.
        responses.put(r.getStatusCode(), r);
    }

    public RESTParam getResponseParam()
    {
        return responseParam;
    }

    public void setResponseParam(RESTParam p)
    {
        responseParam = p;
    }
}
