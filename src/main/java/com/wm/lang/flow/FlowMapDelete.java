package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;

/**
 * A drop of a map: removes the field at a path from the pipeline.
 */
public class FlowMapDelete extends FlowElement implements FlowMapOperation
{
    protected String field;

    public FlowMapDelete(Values v)
    {
        super(v);
        if (v != null)
            field = v.getString("field");
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("field");
    }

    public String getFlowType()
    {
        return "MAPDELETE";
    }

    protected void writeValues(Values v)
    {
        if (field != null)
            v.put("field", field);
    }

    public String getField()
    {
        return field;
    }

    public void setField(String path)
    {
        field = path;
    }

    public void setField(String name, int type, int dim)
    {
        field = NSField.getPath(name, type, dim);
    }

    public MapWmPathInfo getParsedPath()
    {
        return field == null ? null : new MapWmPathInfo(field);
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        map(state, pipeline, pipeline);
    }

    public void map(FlowState state, IData source, IData target) throws Exception
    {
        // A drop with no field set does nothing.
        if (disabled || field == null)
            return;
        // Only the target is changed; the source is not read, so in a transformer's map the field
        // leaves the document being filled.
        IDataWmPathProcessor.deleteNode(target, WmPathInfo.parsePath(field));
    }

    public String[][] getPathAttributes()
    {
        // The name "field" must match the key setPathAttribute checks, since path edits set the
        // path through it.
        return new String[][] { { "field", field } };
    }

    public void setPathAttribute(String attribute, String path)
    {
        if ("field".equals(attribute))
            field = path;
    }
}
