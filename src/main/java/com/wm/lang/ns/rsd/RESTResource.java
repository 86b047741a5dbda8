package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A resource of a REST descriptor: a folder of REST services, the path it is served at, and an
 * operation for each of its HTTP method services.
 */
public class RESTResource
{
    private final String nsName;
    private String resourcePath;
    /**
     * Keyed by method name, at most one operation per method. Insertion order is kept, so
     * getAsData writes operations in the order they were set or read.
     */
    private final Map<String, RESTOperation> operations = new LinkedHashMap<String, RESTOperation>();

    public RESTResource(NSName folder)
    {
        // The path is the node name after a slash, e.g. node "orders" gives "/orders".
        this(folder.getFullName(), "/" + folder.getNodeName());
    }

    public RESTResource(String nsName, String resourcePath)
    {
        this.nsName = nsName;
        this.resourcePath = resourcePath;
    }

    public static RESTResource create(IData d)
    {
        IDataCursor c = d.getCursor();
        RESTResource r = new RESTResource(IDataUtil.getString(c, "nsName"), IDataUtil.getString(c, "resourcePath"));
        // A missing operations list gives a resource with no operations. A later operation of the
        // same method replaces an earlier one.
        for (IData o : RSDUtil.datas(c, "operations")) {
            RESTOperation op = RESTOperation.create(o);
            r.operations.put(op.getOperationType().name(), op);
        }
        c.destroy();
        return r;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("nsName", nsName);
        c.insertAfter("resourcePath", resourcePath);
        List<IData> os = new ArrayList<IData>();
        for (RESTOperation o : operations.values())
            os.add(o.getAsData());
        c.insertAfter("operations", os.toArray(new IData[os.size()]));
        c.destroy();
        return d;
    }

    public String getNsName()
    {
        return nsName;
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public void setResourcePath(String p)
    {
        resourcePath = p;
    }

    /** The operations by HTTP method name. */
    public Map<String, RESTOperation> getOperations()
    {
        // The live map: changes made through it change this resource.
        return operations;
    }

    public void setOperation(RESTOperation op)
    {
        // Replaces any operation already set for the same method.
        operations.put(op.getOperationType().name(), op);
    }
}
