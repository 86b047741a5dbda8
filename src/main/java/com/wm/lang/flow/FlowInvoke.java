package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * An invoke step: runs its input map, invokes the service with the pipeline, merges the
 * service's output into the pipeline and runs its output map.
 */
public class FlowInvoke extends FlowElement
{
    protected NSName service;
    protected FlowMap inputMap;
    protected FlowMap outputMap;
    protected String validateIn;
    protected String validateOut;
    protected String asUser;

    public FlowInvoke(Values v)
    {
        super(v);
        if (v != null) {
            String s = v.getString("service");
            // An empty service name is kept as null, and execute then fails.
            service = (s == null || s.length() == 0) ? null : NSName.create(s);
            validateIn = v.getString("validate-in");
            validateOut = v.getString("validate-out");
            asUser = v.getString("as-user");
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("service") || key.equals("validate-in")
            || key.equals("validate-out") || key.equals("as-user");
    }

    /** The MAP children are the input and output maps, by their mode. */
    protected void addChildFromValues(Values v)
    {
        // A MAP child with mode OUTPUT becomes the output map. Any other mode, STANDALONE
        // included, becomes the input map, and a later map of the same mode replaces an earlier
        // one. Neither map goes into nodes.
        FlowElement e = create(v);
        if (e instanceof FlowMap) {
            FlowMap m = (FlowMap) e;
            if (FlowMap.MODE_OUTPUT.equals(m.getMode()))
                setOutputMap(m);
            else
                setInputMap(m);
            return;
        }
        if (e != null)
            addNode(e);
    }

    public String getFlowType()
    {
        return "INVOKE";
    }

    protected void writeValues(Values v)
    {
        if (service != null)
            v.put("service", service.getFullName());
        if (validateIn != null)
            v.put("validate-in", validateIn);
        if (validateOut != null)
            v.put("validate-out", validateOut);
        if (asUser != null)
            v.put("as-user", asUser);
    }

    /**
     * When either map is set, only the maps are written as children.
     */
    protected Values[] childValues()
    {
        int n = (inputMap != null ? 1 : 0) + (outputMap != null ? 1 : 0);
        if (n == 0)
            return super.childValues();
        Values[] a = new Values[n];
        int i = 0;
        // The input map comes first, but reading back sorts the maps by mode, not by position.
        if (inputMap != null)
            a[i++] = inputMap.getValues();
        if (outputMap != null)
            a[i++] = outputMap.getValues();
        return a;
    }

    public NSName getService()
    {
        return service;
    }

    public void setService(NSName svc)
    {
        service = svc;
    }

    public FlowMap getInputMap()
    {
        return inputMap;
    }

    public void setInputMap(FlowMap m)
    {
        inputMap = m;
        if (m != null) {
            m.setMode(FlowMap.MODE_INPUT);
            // The parent is set without addNode, so the map stays out of nodes while getFlowRoot
            // and getPath still reach this step.
            m.parent = this;
        }
    }

    public FlowMap getOutputMap()
    {
        return outputMap;
    }

    public void setOutputMap(FlowMap m)
    {
        outputMap = m;
        if (m != null) {
            m.setMode(FlowMap.MODE_OUTPUT);
            m.parent = this;
        }
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        if (service == null)
            throw new FlowException("Invoke step has no service");
        if (inputMap != null)
            inputMap.apply(state, pipeline, pipeline);
        IData out = state.invokeService(service, pipeline);
        // A service that hands back the pipeline itself needs no merge.
        if (out != null && out != pipeline)
            merge(out, pipeline);
        if (outputMap != null)
            outputMap.apply(state, pipeline, pipeline);
    }

    /** Puts every key of the service's output into the pipeline. */
    static void merge(IData from, IData into)
    {
        IDataCursor s = from.getCursor();
        IDataCursor d = into.getCursor();
        while (s.next()) {
            String k = s.getKey();
            // An existing key is overwritten in place and keeps its position; a new key is
            // appended at the end. Only the first of duplicate keys is updated.
            if (d.first(k))
                d.setValue(s.getValue());
            else {
                d.last();
                d.insertAfter(k, s.getValue());
            }
        }
        s.destroy();
        d.destroy();
    }

    /**
     * The messages of a validation result (its <code>errors</code>), one line each as
     * "path: message".
     */
    public static String getValidationMsgs(IData validation)
    {
        if (validation == null)
            return "";
        StringBuilder sb = new StringBuilder();
        IDataCursor c = validation.getCursor();
        Object errs = c.first("errors") ? c.getValue() : null;
        c.destroy();
        // Anything other than an IData[] under errors gives an empty string.
        if (errs instanceof IData[]) {
            IData[] e = (IData[]) errs;
            for (int i = 0; i < e.length; i++) {
                if (e[i] == null)
                    continue;
                IDataCursor ec = e[i].getCursor();
                String path = ec.first("pathName") ? String.valueOf(ec.getValue()) : "";
                String msg = ec.first("errorMessage") ? String.valueOf(ec.getValue()) : "";
                String code = ec.first("errorCode") ? String.valueOf(ec.getValue()) : "";
                ec.destroy();
                if (sb.length() > 0)
                    sb.append('\n');
                // Missing fields become empty. For example, code C, path /doc/x and message
                // "missing" give "[C] /doc/x: missing".
                sb.append('[').append(code).append("] ").append(path).append(": ").append(msg);
            }
        }
        return sb.toString();
    }
}
