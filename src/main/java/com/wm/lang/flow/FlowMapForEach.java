package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Values;


/**
 * A for-each map of a map: applies its maps once for each element of the input list, with
 * the list's field holding the element, and collects the output field into the output list.
 */
public class FlowMapForEach extends FlowMap implements FlowMapOperation
{
    protected String inArray;
    protected String outArray;

    public FlowMapForEach(Values v)
    {
        super(v);
        if (v != null) {
            inArray = v.getString("in-array");
            outArray = v.getString("out-array");
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("in-array") || key.equals("out-array");
    }

    public String getFlowType()
    {
        return "MAPFOREACH";
    }

    protected void writeValues(Values v)
    {
        super.writeValues(v);
        if (inArray != null)
            v.put("in-array", inArray);
        if (outArray != null)
            v.put("out-array", outArray);
    }

    public void map(FlowState state, IData source, IData target) throws Exception
    {
        if (disabled || inArray == null)
            return;
        WmPathItem[] in = WmPathInfo.parsePath(inArray);
        Object list = IDataWmPathProcessor.getNode(source, in);
        // A missing list, or a value that is not an array (a single document or a string, say),
        // skips the whole step without error.
        if (list == null || !list.getClass().isArray())
            return;
        // An unset or empty output path passes null: the child maps still run for each element,
        // but no output list is built.
        WmPathItem[] out = outArray == null || outArray.length() == 0 ? null : WmPathInfo.parsePath(outArray);
        FlowLoop.forEach(list, source, in, target, out, () -> {
            // Only enabled child FlowMap nodes run here; other kinds of children are passed over.
            // Every child gets the same source and target.
            for (FlowElement e : nodes)
                if (e instanceof FlowMap && e.isEnabled())
                    ((FlowMap) e).apply(state, source, target);
            return true;
        });
    }

    /**
     * Going through map means a nested for-each loops just as a top-level one does.
     */
    public void apply(FlowState state, IData source, IData target) throws Exception
    {
        map(state, source, target);
    }

    public String[][] getPathAttributes()
    {
        return new String[][] { { "in-array", inArray }, { "out-array", outArray } };
    }

    public void setPathAttribute(String attribute, String path)
    {
        if ("in-array".equals(attribute))
            inArray = path;
        else if ("out-array".equals(attribute))
            outArray = path;
    }
}
