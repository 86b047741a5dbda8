package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A REST API descriptor: the resources (folders of REST services) it publishes, each with an
 * operation per HTTP method service, the definitions of the documents they exchange, and the
 * general and application information of the API. update rebuilds the operations from the
 * services the namespace holds.
 */
public class NSRESTDescriptor extends NSNode
{
    public static final NSType TYPE = NSType.create("restdescriptor");

    /**
     * Linked maps keep insertion order, so resources and definitions are written back in the order
     * they were read or added.
     */
    private final Map<String, RESTResource> resources = new LinkedHashMap<String, RESTResource>();
    private final Map<String, RESTDefinition> definitions = new LinkedHashMap<String, RESTDefinition>();
    private RESTGeneralInfo generalInfo = new RESTGeneralInfo();
    private RESTApplicationInfo appInfo = new RESTApplicationInfo();

    public NSRESTDescriptor(Namespace ns)
    {
        super(ns, null, TYPE);
    }

    /** A descriptor from its node definition. */
    public static NSRESTDescriptor create(Namespace ns, Values v)
    {
        NSRESTDescriptor d = new NSRESTDescriptor(ns);
        d.setNodeValues(v);
        // Without a definition, the descriptor keeps only its default general and application
        // information.
        if (v == null)
            return d;
        IDataCursor c = v.getCursor();
        d.generalInfo = RESTGeneralInfo.create(IDataUtil.getIData(c, "generalInfo"));
        d.appInfo = RESTApplicationInfo.create(IDataUtil.getIData(c, "applicationInfo"));
        IData[] rs = IDataUtil.getIDataArray(c, "resources");
        for (int i = 0; rs != null && i < rs.length; i++)
            if (rs[i] != null) {
                RESTResource r = RESTResource.create(rs[i]);
                // Resources are keyed by folder name. A later entry with the same name replaces
                // the earlier one but keeps the earlier one's position.
                d.resources.put(r.getNsName(), r);
            }
        IData[] ds = IDataUtil.getIDataArray(c, "definitions");
        for (int i = 0; ds != null && i < ds.length; i++)
            if (ds[i] != null) {
                RESTDefinition r = RESTDefinition.create(ds[i]);
                d.definitions.put(r.getNsName(), r);
            }
        c.destroy();
        return d;
    }

    public Values getValues()
    {
        Values v = super.getValues();
        v.put("generalInfo", generalInfo.getAsData());
        v.put("applicationInfo", appInfo.getAsData());
        List<IData> rs = new ArrayList<IData>();
        for (RESTResource r : resources.values())
            rs.add(r.getAsData());
        v.put("resources", rs.toArray(new IData[rs.size()]));
        List<IData> ds = new ArrayList<IData>();
        for (RESTDefinition d : definitions.values())
            ds.add(d.getAsData());
        v.put("definitions", ds.toArray(new IData[ds.size()]));
        return v;
    }

    public RESTGeneralInfo getGeneralInfo()
    {
        return generalInfo;
    }

    public RESTApplicationInfo getAppInfo()
    {
        return appInfo;
    }

    /** The resources by folder name. */
    public Map<String, RESTResource> getRESTResources()
    {
        return resources;
    }

    public RESTResource getRESTResource(String folderName)
    {
        return resources.get(folderName);
    }

    /** Adds a resource, and fills in its operations from the namespace. */
    public void addRESTResource(RESTResource r, boolean overwrite)
    {
        if (r == null)
            return;
        // Without overwrite, an existing resource of the same name is kept and its operations are
        // not rebuilt.
        if (!overwrite && resources.containsKey(r.getNsName()))
            return;
        resources.put(r.getNsName(), r);
        update(r);
    }

    public void deleteRESTResource(String folderName)
    {
        resources.remove(folderName);
        // rebuildDefinitions only adds, so definitions used only by the removed resource stay.
        rebuildDefinitions();
    }

    /** The definitions by document type name. */
    public Map<String, RESTDefinition> getRESTDefinitions()
    {
        return definitions;
    }

    /** Rebuilds every resource's operations from the namespace. */
    public void update()
    {
        // Iterates over a copy of the resources, so the loop does not depend on the map staying
        // unchanged while resources are rebuilt.
        for (RESTResource r : new ArrayList<RESTResource>(resources.values()))
            rebuild(r);
        rebuildDefinitions();
    }

    /** Rebuilds one resource's operations from the namespace. */
    public void update(RESTResource r)
    {
        if (r == null)
            return;
        rebuild(r);
        rebuildDefinitions();
    }

    private void rebuild(RESTResource r)
    {
        // Operations are cleared first. Without a namespace, or when the folder is not an
        // NSInterface, the resource is left with no operations.
        r.getOperations().clear();
        if (ns == null)
            return;
        NSNode folder = ns.getNode(NSName.create(r.getNsName()));
        if (!(folder instanceof NSInterface))
            return;
        NSNode[] nodes = ((NSInterface) folder).getNodes();
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            if (!(nodes[i] instanceof NSService))
                continue;
            // The operation type comes from the service's node name; String.valueOf turns a null
            // name into "null". Services whose name gives no type are skipped.
            RESTOperationType t = RESTOperationType.forServiceName(String.valueOf(nodes[i].getNSName().getNodeName()));
            if (t == null)
                continue;
            NSService svc = (NSService) nodes[i];
            RESTOperation op = new RESTOperation(t, svc.getNSName().getFullName());
            op.setDescription(svc.getComment());
            NSSignature sig = svc.getSignature();
            if (sig != null && sig.getInput() != null) {
                NSField[] fs = sig.getInput().getFields();
                // For GET and DELETE every input field becomes a query parameter; for the other
                // methods, a body parameter.
                for (int j = 0; j < fs.length; j++)
                    op.addParameter(toParam(fs[j], (t == RESTOperationType.GET || t == RESTOperationType.DELETE)
                        ? RESTParamSourceType.QUERY : RESTParamSourceType.BODY));
            }
            if (sig != null && sig.getOutput() != null) {
                // The whole output is one body parameter named "output": an object, not an array,
                // not required.
                RESTParam out = new RESTParam("output", RESTParamSourceType.BODY, RESTParamType.OBJECT, false, false);
                if (sig.getOutput() instanceof NSRecordRef && ((NSRecordRef) sig.getOutput()).getTargetName() != null)
                    out.setReferenceDefinition(((NSRecordRef) sig.getOutput()).getTargetName().getFullName());
                op.setResponseParam(out);
            }
            // Every operation gets exactly one response, 200 OK.
            op.addResponse(new RESTResponse("200", "OK", true));
            r.setOperation(op);
        }
    }

    private static RESTParam toParam(NSField f, RESTParamSourceType source)
    {
        // Only string fields map to STRING; every other field type becomes OBJECT. A dimension
        // above 0 makes an array, and a field that is not optional is required.
        RESTParamType type = f.getType() == NSField.FIELD_STRING ? RESTParamType.STRING : RESTParamType.OBJECT;
        RESTParam p = new RESTParam(f.getName(), source, type, f.getDimensions() > 0, !f.isOptional());
        p.setDescription(f.getComment());
        if (f instanceof NSRecordRef && ((NSRecordRef) f).getTargetName() != null)
            p.setReferenceDefinition(((NSRecordRef) f).getTargetName().getFullName());
        return p;
    }

    /** Adds a definition for each document type the operations refer to; keeps the others. */
    private void rebuildDefinitions()
    {
        for (RESTResource r : resources.values())
            for (RESTOperation op : r.getOperations().values()) {
                List<RESTParam> ps = new ArrayList<RESTParam>(op.getParameters().values());
                if (op.getResponseParam() != null)
                    ps.add(op.getResponseParam());
                for (RESTParam p : ps) {
                    String ref = p.getReferenceDefinition();
                    // An existing definition is never refreshed, even when its document type has
                    // changed.
                    if (ref == null || definitions.containsKey(ref))
                        continue;
                    RESTDefinition d = new RESTDefinition(ref, false);
                    NSNode n = ns == null ? null : ns.getNode(NSName.create(ref));
                    // When the reference names no record, an empty definition is still added.
                    if (n instanceof NSRecord) {
                        NSField[] fs = ((NSRecord) n).getFields();
                        for (int i = 0; i < fs.length; i++)
                            d.addParameter(toParam(fs[i], RESTParamSourceType.BODY));
                    }
                    definitions.put(ref, d);
                }
            }
    }

    public NSReference[] getDependencies()
    {
        List<NSReference> l = new ArrayList<NSReference>();
        for (RESTResource r : resources.values()) {
            // Each resource's folder and each operation's service are dependencies.
            l.add(new NSReference(NSName.create(r.getNsName()), r.getNsName()));
            for (RESTOperation op : r.getOperations().values())
                if (op.getNsName() != null && op.getNsName().length() > 0)
                    l.add(new NSReference(NSName.create(op.getNsName()), op.getNsName()));
        }
        return l.isEmpty() ? NSReference.REFERENCE_NONE : l.toArray(new NSReference[l.size()]);
    }
}
