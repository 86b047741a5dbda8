package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a REST descriptor's API is served: host, base path, schemes, and the media types it
 * takes and gives by default.
 */
public class RESTGeneralInfo
{
    private String hostName;
    /**
     * "/rest" stays when the data is null or has no basePath.
     */
    private String basePath = "/rest";
    private List<String> schemes = new ArrayList<String>();
    private List<String> consumes = new ArrayList<String>();
    private List<String> produces = new ArrayList<String>();

    public static RESTGeneralInfo create(IData d)
    {
        RESTGeneralInfo g = new RESTGeneralInfo();
        // Null data gives no host name, "/rest" and empty lists.
        if (d == null)
            return g;
        IDataCursor c = d.getCursor();
        g.hostName = IDataUtil.getString(c, "hostName");
        String bp = IDataUtil.getString(c, "basePath");
        if (bp != null)
            g.basePath = bp;
        g.schemes = RSDUtil.strings(c, "schemes");
        g.consumes = RSDUtil.strings(c, "consumes");
        g.produces = RSDUtil.strings(c, "produces");
        c.destroy();
        return g;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("hostName", hostName);
        c.insertAfter("basePath", basePath);
        // The lists are written as arrays; create reads them back under the same keys.
        c.insertAfter("schemes", RSDUtil.array(schemes));
        c.insertAfter("consumes", RSDUtil.array(consumes));
        c.insertAfter("produces", RSDUtil.array(produces));
        c.destroy();
        return d;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String h)
    {
        hostName = h;
    }

    public String getBasePath()
    {
        return basePath;
    }

    /**
     * The live list is returned, so changes made through it are written by getAsData.
     */
    public List<String> getSchemes()
    {
        return schemes;
    }

    public List<String> getConsumes()
    {
        return consumes;
    }

    public List<String> getProduces()
    {
        return produces;
    }
}
